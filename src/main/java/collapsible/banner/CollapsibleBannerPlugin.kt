/*
 * Shows an AdMob adaptive anchored banner at the bottom of the Flutter activity, driven by calls
 * on the "collapsible_method" channel and reporting its state as JSON strings on the
 * "collapsible_event" channel. A show call creates the AdView once, or makes it visible again,
 * attaches a paid-event listener and then hands off to loadBanner, which requests a
 * bottom-collapsible banner and forwards load, open, impression and failure callbacks to
 * sendUpdate. A dismiss call removes and destroys the view and resets adLoaded, and isShowing
 * reports the banner height or 0. The activity reference comes from the ActivityAware callbacks
 * and must be set before show, because view creation and size computation dereference it with !!.
 */
package collapsible.banner

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.NonNull
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.gson.Gson
import androidx.core.hardware.display.DisplayManagerCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class CollapsibleBannerPlugin : FlutterPlugin, ActivityAware {

    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Set to true by onAdLoaded and to false on a load failure or dismiss; isShowing and
     * loadBanner read it to tell whether a banner is already available.
     */
    private var adLoaded: Boolean = false
    private var adView: AdView? = null
    /**
     * Set by onListen and cleared by onCancel; while it is null, sendUpdate builds its payload but
     * delivers nothing.
     */
    private var eventSink: EventChannel.EventSink? = null
    private var activity: Activity? = null

    override fun onAttachedToEngine(
        @NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
    ) {
        methodChannel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "collapsible_method"
        )
        methodChannel.setMethodCallHandler { call, result -> onMethodCall(call, result) }
        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "collapsible_event")
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                this@CollapsibleBannerPlugin.eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                this@CollapsibleBannerPlugin.eventSink = null
            }
        })
    }

    private fun onMethodCall(
        @NonNull call: MethodCall,
        @NonNull result: MethodChannel.Result
    ) {
        when (call.method) {
            "show" -> {
                // Only the first show, or the first show after a dismiss, builds and attaches a
                // view; later calls reuse that view and just reload it.
                if (adView == null) {
                    adView = AdView(activity!!).apply {
                        setBackgroundColor(Color.WHITE)
                        adSize = createAdSize()
                        val param: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                        )
                        // A MATCH_PARENT width with BOTTOM gravity pins the banner across the
                        // bottom of the activity's content frame, on top of the Flutter view.
                        param.gravity = Gravity.BOTTOM
                        activity!!.addContentView(this, param)
                    }
                } else {
                    adView!!.visibility = View.VISIBLE
                }
                // The listener is replaced on every show. Each paid event sends loaded=true, the
                // current banner height and the revenue data; the ad source is left empty when no
                // loaded adapter response is available.
                adView!!.setOnPaidEventListener { impressionData ->
                    Log.e("CollapseBanner", "OnPaidEvent")
                    val loadedAdapterResponseInfo =
                        adView!!.responseInfo?.loadedAdapterResponseInfo
                    sendUpdate(
                        true,
                        createAdSize().height,
                        PaidEventData(
                            adSource = (loadedAdapterResponseInfo?.adSourceName ?: ""),
                            amount = impressionData.valueMicros.toDouble(),
                            currencyBanner = impressionData.currencyCode
                        ),
                        null,
                        null,
                        null
                    )
                }
                // The arguments must be a map holding a String "bannerId"; otherwise the cast
                // throws before result.success is reached.
                val bannerId = (call.arguments as Map<*, *>)["bannerId"] as String
                loadBanner(bannerId)
                result.success(null)
            }
            "dismiss" -> {
                // Removed and destroyed, so the next show builds a new view that is not yet loaded.
                if (adView != null) {
                    adView!!.visibility = View.GONE
                    (adView!!.parent as ViewGroup).removeView(adView)
                    adView!!.destroy()
                    adView = null
                    adLoaded = false
                }
                result.success(null)
            }
            "isShowing" -> {
                // Reports 0 until a load has succeeded; after that it reports the adaptive banner
                // height in dp.
                if (adView == null || !adLoaded) {
                    result.success(0)
                } else {
                    result.success(createAdSize().height)
                }
            }
        }
    }

    private fun createAdSize(): AdSize {
        val displayMetrics: DisplayMetrics = getDisplayMetrics()
        val adWidthPixels = displayMetrics.widthPixels
        val density = displayMetrics.density
        // Converts pixels to dp and truncates. For example, 1080 px at density 2.75 gives 392.7,
        // which becomes 392 dp.
        val adWidth = (adWidthPixels / density).toInt()
        // The height depends on the width and the current orientation, so heights sent before and
        // after a rotation can differ.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity!!, adWidth)

    }

    private fun loadBanner(bannerId: String) {
        // The unit id is assigned only when it differs, so repeated shows with the same id leave
        // it untouched.
        if (adView!!.adUnitId != bannerId) {
            adView!!.adUnitId = bannerId
        }
        val extras = Bundle()
        // This network extra asks AdMob for a collapsible banner anchored at the bottom.
        extras.putString("collapsible", "bottom")

        val adRequest: AdRequest = AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()

        // Each callback sends the loaded state plus at most one of the optional flags; a failure
        // reports loaded=false with height 0.
        adView!!.adListener = object : AdListener() {
            override fun onAdFailedToLoad(e: LoadAdError) {
                adLoaded = false
                sendUpdate(false, 0, null, null, null, null)
            }

            override fun onAdOpened() {
                sendUpdate(true, createAdSize().height, null, null, true, null)
            }

            override fun onAdImpression() {
                sendUpdate(true, createAdSize().height, null, null, null, true)
            }

            override fun onAdLoaded() {
                adLoaded = true
                sendUpdate(true, createAdSize().height, null, true, null, null)
            }
        }

        adView!!.loadAd(adRequest)

        // This runs right after loadAd is issued, so it still reflects the previous load. A reused
        // view that had already loaded reports loaded at once, before the new request finishes.
        if (adLoaded) {
            sendUpdate(true, createAdSize().height, null, true, null, null)
        }
    }

    @Suppress("DEPRECATION")
    private fun getDisplayMetrics(): DisplayMetrics {

        // On API 30 and above the metrics come from a context for the default display; older
        // releases use the deprecated defaultDisplay.getMetrics, which is why the warning is
        // suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val display: Display? =
                DisplayManagerCompat.getInstance(activity!!).getDisplay(Display.DEFAULT_DISPLAY)
            val context: Context = activity!!.createDisplayContext(display!!)
            return context.resources.displayMetrics
        } else {
            val displayMetrics = DisplayMetrics()
            activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics
        }
    }

    fun sendUpdate(
        loaded: Boolean,
        heightBanner: Int,
        paidData: PaidEventData?,
        adsLoaded: Boolean?,
        adsOpened: Boolean?,
        adsImpression: Boolean?,
    ) {
        // "loaded" and "heightBanner" are always present. The other keys appear only for non-null
        // arguments, and any non-null flag, even false, is written as true. For example,
        // sendUpdate(true, 50, null, true, null, null) sends
        // {"loaded":true,"heightBanner":50,"adsLoaded":true}.
        val gson = Gson()
        val map = mutableMapOf<String, Any>()
        map["loaded"] = loaded
        map["heightBanner"] = heightBanner
        paidData?.let {
            map["paidData"] = it.toMap()
        }
        adsLoaded?.let { map["adsLoaded"] = true }
        adsOpened?.let { map["adsOpened"] = true }
        adsImpression?.let { map["adsImpression"] = true }

        eventSink?.success(gson.toJson(map))
    }

    override fun onDetachedFromEngine(
        @NonNull binding: FlutterPlugin.FlutterPluginBinding
    ) {

    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // The activity reference is refreshed after a configuration change so that later shows
        // attach to the new activity.
        this.activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        this.activity = null
    }
}
