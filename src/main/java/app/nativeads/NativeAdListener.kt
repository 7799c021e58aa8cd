/*
 * Connects the ad view factory to whatever holds the current native ad, and reports each
 * attachment back.
 */
package app.nativeads

import com.google.android.gms.ads.nativead.NativeAd

interface NativeAdListener {
    /** An ad was put into the view with this viewId. */
    fun onAdAttached(viewId: String)

    /** The ad to show, or null while none is loaded. */
    fun getNativeAd(): NativeAd?
}
