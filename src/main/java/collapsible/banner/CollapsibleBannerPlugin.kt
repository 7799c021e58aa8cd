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
import hh.c_2
import nh.d_2
import nh.j_2
import nh.k_2

class CollapsibleBannerPlugin : gh.a_2, hh.a_2 {

    private lateinit var methodChannel: k_2
    private lateinit var eventChannel: d_2
    private var adLoaded: Boolean = false
    private var adView: AdView? = null
    private var eventSink: d_2.b_2? = null
    private var activity: Activity? = null

    override fun onAttachedToEngine(
        @NonNull flutterPluginBinding: gh.a_2.b_2
    ) {
        methodChannel = k_2(
            flutterPluginBinding.b(),
            "collapsible_method"
        )
        methodChannel.e { call, result -> onMethodCall(call, result) }
        eventChannel = d_2(flutterPluginBinding.b(), "collapsible_event")
        eventChannel.d(object : d_2.d_3 {
            override fun a(arguments: Any?, events: d_2.b_2?) {
                // The sink is set by this callback and cleared by the next one.
                this@CollapsibleBannerPlugin.eventSink = events
            }

            override fun b(arguments: Any?) {
                this@CollapsibleBannerPlugin.eventSink = null
            }
        })
    }

    private fun onMethodCall(
        @NonNull call: j_2,
        @NonNull result: k_2.d_2
    ) {
        when (call.a) {
            "show" -> {
                if (adView == null) {
                    // Needs an attached activity. The view is added over the content, full width
                    // and at the bottom.
                    adView = AdView(activity!!).apply {
                        setBackgroundColor(Color.WHITE)
                        adSize = createAdSize()
                        val param: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                        )
                        param.gravity = Gravity.BOTTOM
                        activity!!.addContentView(this, param)
                    }
                } else {
                    adView!!.visibility = View.VISIBLE
                }
                // Set on every show, replacing the previous listener. The height is recomputed
                // when the event fires.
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
                // The arguments must be a map holding a String bannerId, or these casts throw.
                val bannerId = (call.b as Map<*, *>)["bannerId"] as String
                loadBanner(bannerId)
            }
            "dismiss" -> {
                // Removed and destroyed, so the next show builds a new view. adLoaded is not reset
                // here.
                if (adView != null) {
                    adView!!.visibility = View.GONE
                    (adView!!.parent as ViewGroup).removeView(adView)
                    adView!!.destroy()
                    adView = null
                }
            }
            "isShowing" -> {
                // Returns 0 before a successful load or after dismiss; otherwise the current
                // adaptive height in dp.
                if (adView == null || !adLoaded) {
                    result.a(0)
                } else {
                    result.a(createAdSize().height)
                }
            }
        }
    }

    private fun createAdSize(): AdSize {
        val displayMetrics: DisplayMetrics = getDisplayMetrics2()
        val adWidthPixels = displayMetrics.widthPixels
        val density = displayMetrics.density
        // The adaptive size takes its width in dp. For example, 1080 px at density 2.625 gives 411
        // dp.
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity!!, adWidth)

    }

    private fun loadBanner(bannerId: String) {
        // An unchanged ID is not assigned again on a reused view.
        if (adView!!.adUnitId != bannerId) {
            adView!!.adUnitId = bannerId
        }
        val extras = Bundle()
        // Requests a collapsible banner anchored at the bottom, matching the view's bottom
        // gravity.
        extras.putString("collapsible", "bottom")

        val adRequest: AdRequest = AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()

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

        // adLoaded carries over from an earlier load, so a reused view reports loaded at once; the
        // listener reports again when this load finishes.
        if (adLoaded) {
            sendUpdate(true, createAdSize().height, null, true, null, null)
        }
    }

    @Suppress("DEPRECATION")
    private fun getDisplayMetrics2(): DisplayMetrics {

        // API 30 and above read metrics from a display context; older versions use defaultDisplay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val display: Display? =
                j2.a_2.b(activity!!).a(0)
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
        val gson = Gson()
        val map = mutableMapOf<String, Any>()
        map["loaded"] = loaded
        map["heightBanner"] = heightBanner
        paidData?.let {
            map["paidData"] = it.toMap()
        }
        // Only the presence of these keys matters: a false argument still writes true, so only
        // null leaves a key out.
        adsLoaded?.let { map["adsLoaded"] = true }
        adsOpened?.let { map["adsOpened"] = true }
        adsImpression?.let { map["adsImpression"] = true }

        // Dropped without error while no sink is held.
        eventSink?.a(gson.toJson(map))
    }

    override fun onDetachedFromEngine(
        @NonNull binding: gh.a_2.b_2
    ) {

    }

    override fun onAttachedToActivity(binding: c_2) {
        this.activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: c_2) {
        this.activity = binding.activity
    }

    override fun onDetachedFromActivity() {
    }
}
