/*
 * Stand-in for the Google Mobile Ads SDK (not served; no ad network here). A load for a non-empty
 * ad unit id fills on the main thread with a plain test ad made from the request; an empty id
 * fails to load. A shown ad records an impression, and each impression reports a paid AdValue.
 * A click on a loaded banner opens it.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

internal val mainHandler = Handler(Looper.getMainLooper())

/** What one impression of a test ad earns. */
internal fun impressionValue() = AdValue(AdValue.PrecisionType.ESTIMATED, "USD", 1000L)

internal fun invalidAdUnitError() = LoadAdError(LoadAdError.ERROR_CODE_INVALID_REQUEST, "Empty ad unit id")

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdImpression() {}
}

class LoadAdError(val code: Int, val message: String) {
    companion object {
        const val ERROR_CODE_INVALID_REQUEST = 1
    }
}

class AdValue(val precisionType: Int, val currencyCode: String, val valueMicros: Long) {
    object PrecisionType {
        const val ESTIMATED = 1
    }
}

fun interface OnPaidEventListener {
    fun onPaidEvent(adValue: AdValue)
}

class AdapterResponseInfo(val adSourceName: String)

class ResponseInfo(val loadedAdapterResponseInfo: AdapterResponseInfo?)

class AdRequest private constructor(val networkExtras: Map<Class<*>, Bundle>) {
    class Builder {
        private val extras = HashMap<Class<*>, Bundle>()
        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle) = apply { extras[adapterClass] = networkExtras }
        fun build() = AdRequest(extras.toMap())
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        /** The anchored adaptive height: 15% of the screen's height in dp, kept between 50 and 90. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) =
            AdSize(width, (context.resources.configuration.screenHeightDp * 15 / 100).coerceIn(50, 90))
    }
}

class AdLoader private constructor(
    private val adUnitId: String,
    private val onLoaded: NativeAd.OnNativeAdLoadedListener?,
    private val listener: AdListener
) {
    var isLoading = false
        private set

    /**
     * Ignores the request and contacts no network: a non-empty unit id always fills on the main
     * thread with a fixed ad whose body is the unit id, and an empty id fails.
     */
    fun loadAd(request: AdRequest) {
        isLoading = true
        mainHandler.post {
            isLoading = false
            if (adUnitId.isEmpty()) {
                listener.onAdFailedToLoad(invalidAdUnitError())
            } else {
                onLoaded?.onNativeAdLoaded(NativeAd("Test ad", adUnitId, "Open"))
                listener.onAdLoaded()
            }
        }
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var onLoaded: NativeAd.OnNativeAdLoadedListener? = null
        private var listener = AdListener()
        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { onLoaded = listener }
        fun withAdListener(listener: AdListener) = apply { this.listener = listener }
        fun withNativeAdOptions(options: NativeAdOptions) = this
        fun build() = AdLoader(adUnitId, onLoaded, listener)
    }
}

open class AdView(context: Context) : FrameLayout(context) {
    var adSize: AdSize? = null
    var adUnitId: String = ""
    var adListener = AdListener()
    var responseInfo: ResponseInfo? = null
        private set
    private var paidListener: OnPaidEventListener? = null
    private var destroyed = false

    init {
        setOnClickListener {
            if (responseInfo != null) {
                adListener.onAdClicked()
                adListener.onAdOpened()
            }
        }
    }

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        paidListener = listener
    }

    /**
     * Fills with a plain TextView instead of a served ad; the impression and paid event come only
     * if the view is shown when the load finishes, never later.
     */
    fun loadAd(request: AdRequest) {
        val unitId = adUnitId
        mainHandler.post {
            if (destroyed) return@post
            if (unitId.isEmpty()) {
                adListener.onAdFailedToLoad(invalidAdUnitError())
                return@post
            }
            responseInfo = ResponseInfo(AdapterResponseInfo("AdMob Network"))
            removeAllViews()
            addView(TextView(context).apply { text = "Test ad $unitId ${request.networkExtras.values}" })
            adListener.onAdLoaded()
            if (isShown) {
                adListener.onAdImpression()
                paidListener?.onPaidEvent(impressionValue())
            }
        }
    }

    fun destroy() {
        destroyed = true
        removeAllViews()
    }
}
