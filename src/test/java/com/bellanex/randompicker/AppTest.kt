/*
 * Robolectric tests of the app's start-up and its device id lookup, driven by AppHarness, whose
 * call invokes a method channel and gives back the reply's kind and value. The second test runs
 * with the Drm shadow in place of MediaDrm, so each step chooses whether a DRM id exists.
 */
package com.bellanex.randompicker

import android.media.MediaDrm
import android.provider.Settings
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test fun startsWithPluginsAndCleansUp() {
        val h = AppHarness()
        assertTrue(h.activity.application is MyApp)
        listOf("wee_pet_care_tracker", "wee_native_admod_android_method", "wee_permission", "wee_subscription",
            "collapsible_method", "WeePermissionDownload", "collapsible_event").forEach { assertTrue(it, h.messenger.hasChannel(it)) }
        assertNotNull(h.engine.plugins.get(io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin::class.java))
        assertNotNull(h.engine.platformViewsController.registry.factories["native_admob_android"])
        // After destroy the permission and subscription handlers are gone, so these calls come
        // back notImplemented.
        h.controller.destroy()
        assertNull(h.activity.flutterEngine)
        assertEquals("notImplemented", h.call("wee_permission", "getWorkingDir", "").kind)
        assertEquals("notImplemented", h.call("wee_subscription", "initWithSubIds", listOf("a")).kind)
    }

    @Test @Config(shadows = [Drm::class]) fun deviceIdFromDrmElseAndroidIdElseNull() {
        val h = AppHarness()
        fun id() = h.call("wee_pet_care_tracker", "getUniqueDeviceId").also { assertEquals("success", it.kind) }.value
        Drm.id = byteArrayOf(0x0A, -1, 0)
        // Each byte becomes two upper-case hex digits joined by colons: 0x0A gives 0A, -1 gives FF
        // and 0 gives 00.
        assertEquals("0A:FF:00", id())
        Drm.id = null
        Settings.Secure.putString(h.activity.contentResolver, Settings.Secure.ANDROID_ID, null)
        assertNull(id())
        Settings.Secure.putString(h.activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        assertEquals("a1b2", id())
    }
}

@Implements(MediaDrm::class)
internal class Drm { // Robolectric needs a public shadow class
    companion object { var id: ByteArray? = null }
    /**
     * Throws for any other property or while id is null, which makes the lookup fall back to
     * ANDROID_ID.
     */
    @Implementation fun getPropertyByteArray(name: String): ByteArray =
        id?.takeIf { name == MediaDrm.PROPERTY_DEVICE_UNIQUE_ID } ?: throw IllegalStateException("no DRM")
}
