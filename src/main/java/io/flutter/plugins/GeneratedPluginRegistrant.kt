/*
 * Adds the banner, mobile-ads, permission and subscription plug-ins to the engine's plug-in
 * registry in that order, each attached to the engine as it is added.
 */
package io.flutter.plugins

import app.permission.WeePermissionPlugin
import billing.purchase.SubscriptionPlugin
import collapsible.banner.CollapsibleBannerPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

/**
 * Registers the app's plug-ins on the engine; a plug-in the engine already has is left as it is.
 */
object GeneratedPluginRegistrant {
    /**
     * Lets Java code call registerWith on the class itself.
     */
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(CollapsibleBannerPlugin())
        flutterEngine.plugins.add(GoogleMobileAdsPlugin())
        flutterEngine.plugins.add(WeePermissionPlugin())
        flutterEngine.plugins.add(SubscriptionPlugin())
    }
}
