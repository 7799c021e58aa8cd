/*
 * Stand-in for the Google Mobile Ads SDK's native ads: a test ad with a headline, a body and a call
 * to action; putting it into a NativeAdView shows it, which records an impression.
 */
package com.google.android.gms.ads.nativead

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.impressionValue

class NativeAd(val headline: String?, val body: String?, val callToAction: String?) {
    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }

    private var paidListener: OnPaidEventListener? = null

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        paidListener = listener
    }

    internal fun recordImpression() {
        paidListener?.onPaidEvent(impressionValue())
    }
}

class NativeAdOptions private constructor(val adChoicesPlacement: Int) {
    companion object {
        const val ADCHOICES_TOP_RIGHT = 1
    }

    class Builder {
        private var placement = ADCHOICES_TOP_RIGHT
        fun setAdChoicesPlacement(placement: Int) = apply { this.placement = placement }
        fun build() = NativeAdOptions(placement)
    }
}

class NativeAdView(context: Context) : FrameLayout(context) {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null

    /**
     * Records an impression and fires the paid listener at once on every call, whether or not the
     * view is shown.
     */
    fun setNativeAd(ad: NativeAd) {
        ad.recordImpression()
    }
}
