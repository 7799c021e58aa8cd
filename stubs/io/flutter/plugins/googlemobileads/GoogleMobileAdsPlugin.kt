/*
 * Stand-in for the google_mobile_ads Flutter plug-in (not served): a plug-in with no channel of its
 * own, keeping the native ad factories registered by id.
 */
package io.flutter.plugins.googlemobileads

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin

class GoogleMobileAdsPlugin : FlutterPlugin {
    private val nativeAdFactories = HashMap<String, Any>()

    /**
     * Attaching does nothing here, whereas the real plug-in opens its method channel and registers
     * its ad view factories.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    companion object {
        @JvmStatic
        fun unregisterNativeAdFactory(engine: FlutterEngine, factoryId: String): Any? =
            (engine.plugins.get(GoogleMobileAdsPlugin::class.java) as? GoogleMobileAdsPlugin)
                ?.nativeAdFactories?.remove(factoryId)
    }
}
