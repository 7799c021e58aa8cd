/*
 * Builds and keeps one NativeAdView per Flutter viewId and fills each with the ad that
 * NativeAdListener supplies. create and registerView both go through viewFor, so whichever runs
 * first makes the view and the other reuses it. registerView also sizes the view and may swap its
 * layout. showAd binds the headline, body and call-to-action text, hands the ad to the view and
 * reports the viewId to the listener; updateAllAds repeats that for every kept view.
 */
package app.nativeads

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.bellanex.randompicker.R
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Makes the "native_admob_android" platform views. Each view is keyed by the viewId that the Flutter
 * side passes in its creation parameters, and shows the current native ad.
 */
class NativeAdViewFactory(
    private val context: Context,
    private val listener: NativeAdListener
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    /**
     * Views stay here until unregisterView, so later ads reach them through updateAllAds.
     */
    private val views = HashMap<String, NativeAdView>()

    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        // args must be a map holding a String under viewId, or the casts throw.
        val id = (args as Map<*, *>)["viewId"] as String
        val view = viewFor(id)
        listener.getNativeAd()?.let { showAd(id, view, it) }
        return object : PlatformView {
            override fun getView() = view
            /**
             * Dispose does nothing; a view leaves the map only through unregisterView.
             */
            override fun dispose() {}
        }
    }

    /**
     * Keeps the view's height in dp and its type, the name of the layout that it shows the ad in.
     */
    fun registerView(viewId: String, height: Double, type: String) {
        val view = viewFor(viewId)
        // dp to pixels: 100 dp at density 2.5 gives 250 px, truncated by toInt.
        val heightPx = (height * context.resources.displayMetrics.density).toInt()
        view.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx)
        // getIdentifier answers 0 when no layout has that name, and the view then keeps its
        // current layout.
        val layout = context.resources.getIdentifier(type, "layout", context.packageName)
        if (layout != 0) inflate(view, layout)
        // Inflating removed the filled children, so the ad is bound again.
        listener.getNativeAd()?.let { showAd(viewId, view, it) }
    }

    fun unregisterView(viewId: String) {
        views.remove(viewId)
    }

    fun updateAllAds(ad: NativeAd?) {
        // A null ad leaves every view showing what it had.
        if (ad == null) return
        views.forEach { (viewId, view) -> showAd(viewId, view, ad) }
    }

    /** A view starts with the shipped layout, until its type names another. */
    private fun viewFor(viewId: String) =
        views.getOrPut(viewId) { NativeAdView(context).also { inflate(it, R.layout.native_ad) } }

    private fun inflate(view: NativeAdView, layout: Int) {
        // Clearing first keeps one layout's children from piling on another's.
        view.removeAllViews()
        LayoutInflater.from(context).inflate(layout, view, true)
    }

    private fun showAd(viewId: String, view: NativeAdView, ad: NativeAd) {
        // A layout without one of these ids leaves that asset view null.
        view.headlineView = view.findViewById<TextView>(R.id.ad_headline)?.apply { text = ad.headline }
        view.bodyView = view.findViewById<TextView>(R.id.ad_body)?.apply { text = ad.body }
        view.callToActionView = view.findViewById<TextView>(R.id.ad_call_to_action)?.apply { text = ad.callToAction }
        view.setNativeAd(ad)
        listener.onAdAttached(viewId)
    }
}
