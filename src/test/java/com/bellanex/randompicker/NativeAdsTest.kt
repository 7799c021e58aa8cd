/*
 * Robolectric tests of the native ad channel and the native_admob_android view factory. Here a
 * load for a non-empty unit id fills with an ad whose body is that id, and an empty id fails. Each
 * test assigns view ids, calls setUp with unit ids, then counts the nativeAdLoaded messages on
 * each view's own channel.
 */
package com.bellanex.randompicker

import android.os.Looper
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeAdsTest {
    private val ch = "wee_native_admod_android_method"

    private fun AppHarness.assign(viewId: String, type: String = "native_ad") =
        call(ch, "assignViewIdAndLoad", mapOf("viewId" to viewId, "height" to 120.0, "type" to type))

    /**
     * Counts hand-overs, not views: the count rises each time an ad is given to that view.
     */
    private fun AppHarness.loaded(viewId: String) =
        messenger.sent.count { it.channel == "dangquoctuan_$viewId" && it.method == "nativeAdLoaded" && it.value == viewId }

    private fun AppHarness.view(viewId: String) = createView("native_admob_android", mapOf("viewId" to viewId)).getView() as NativeAdView

    private fun NativeAdView.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    @Test
    fun setUpLoadsEachIdAndShowsTheAdInTheViews() {
        val app = AppHarness()
        app.assign("v1")
        app.call(ch, "setUp", mapOf("nativeIds" to listOf("unit-a", "", "unit-b")))
        assertTrue(app.waitUntil { app.loaded("v1") == 1 })
        @Suppress("UNCHECKED_CAST")
        val ads = MainActivity::class.java.getDeclaredField("nativeAds").apply { isAccessible = true }.get(app.activity) as Map<String, NativeAd>
        assertEquals(mapOf("unit-a" to "unit-a", "unit-b" to "unit-b"), ads.mapValues { it.value.body })
        // The ad's AdValue of 1000 micros USD with ESTIMATED precision, which is 1, arrives as
        // this map.
        val paid = mapOf("currencyCode" to "USD", "amount" to 1000L, "precision" to 1)
        assertEquals(listOf(paid), app.sentTo("onPaidEvent"))

        val view = app.view("v1")
        app.idle()
        assertEquals(2, app.loaded("v1"))
        assertEquals("Test ad", view.text(R.id.ad_headline))
        assertTrue(view.text(R.id.ad_body) in ads.keys)
        // 120 dp turns into pixels truncated by toInt: at density 1.5 it would be 180.
        assertEquals((120 * app.activity.resources.displayMetrics.density).toInt(), view.layoutParams.height)
        assertEquals(listOf(paid, paid), app.sentTo("onPaidEvent"))

        app.call(ch, "reloadAds")
        assertTrue(app.waitUntil { app.loaded("v1") == 3 })
        assertEquals(3, app.sentTo("onPaidEvent").size)

        // A second setUp while the first still loads keeps each ad under its own list's id.
        app.messenger.call(ch, "setUp", mapOf("nativeIds" to listOf("unit-c", "unit-d")))
        app.messenger.call(ch, "setUp", mapOf("nativeIds" to listOf("unit-e")))
        assertTrue(app.waitUntil { ads.size == 5 })
        assertTrue(ads.all { it.key == it.value.body })
    }

    @Test
    fun disposedViewIsDroppedAndUnknownTypeFallsBack() {
        val app = AppHarness()
        app.assign("v1")
        // no_such_layout names no layout, so v2 falls back to one that still has ad_headline.
        app.assign("v2", "no_such_layout")
        val v1 = app.view("v1")
        app.call(ch, "disposed", mapOf("viewId" to "v1"))
        app.call(ch, "setUp", mapOf("nativeIds" to listOf("unit-a")))
        assertTrue(app.waitUntil { app.loaded("v2") == 1 })
        // The headline stays empty: no ad is put into a disposed view.
        assertEquals("", v1.text(R.id.ad_headline))
        assertEquals("Test ad", app.view("v2").text(R.id.ad_headline))
        app.view("v1")
        app.idle()
        assertEquals(0, app.loaded("v1"))
    }

    @Test
    fun noAdLoadedHandsNothingOnAndRetriesAfterTenSeconds() {
        val app = AppHarness()
        app.assign("v1")
        app.call(ch, "setUp", mapOf("nativeIds" to listOf("")))
        app.waitUntil(500)
        val failed = System.currentTimeMillis()
        assertEquals(0, app.loaded("v1"))
        assertTrue(app.sentTo("onPaidEvent").isEmpty())
        assertEquals("", app.view("v1").text(R.id.ad_headline))
        // Each load is posted to the main thread, so a pending task there is the retry's load.
        val looper = shadowOf(Looper.getMainLooper())
        assertTrue(looper.isIdle)
        // The retry's ten-second wait runs in real time, so the test polls the wall clock until
        // the retry posts its load, which must land between 9 and 12 s after the failure.
        while (looper.isIdle && System.currentTimeMillis() - failed < 12000) Thread.sleep(50)
        assertFalse(looper.isIdle)
        assertTrue(System.currentTimeMillis() - failed > 9000)
        app.idle()
        // The retried load fails as well, so v1 still gets nothing.
        assertEquals(0, app.loaded("v1"))
    }
}
