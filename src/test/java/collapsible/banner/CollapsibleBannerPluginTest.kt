/*
 * Drives the collapsible_method channel through AppHarness and watches collapsible_event. It
 * checks that show adds a bottom, full-width AdView to the activity's content view and that
 * isShowing answers its height, or 0 when none is loaded. It also checks that the banner's ad
 * events arrive as JSON until dismiss removes it.
 */
package collapsible.banner

import android.view.ViewGroup
import android.widget.FrameLayout
import android.view.Gravity
import com.bellanex.randompicker.AppHarness
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CollapsibleBannerPluginTest {
    private val m = "collapsible_method"
    private val e = "collapsible_event"

    /**
     * Only direct children of the content view that are AdViews count.
     */
    private fun AppHarness.banners() = activity.findViewById<ViewGroup>(android.R.id.content)!!
        .let { c -> (0 until c.childCount).map { c.getChildAt(it) } }.filterIsInstance<AdView>()

    @Test
    fun showLoadsABottomBannerThatReportsItsEventsUntilDismissed() {
        val app = AppHarness()
        app.messenger.listen(e)
        assertEquals(0, app.call(m, "isShowing").value)
        // Calling the messenger directly skips the harness's idle, so the load posted to the main
        // looper has not run.
        app.messenger.call(m, "show", mapOf("bannerId" to "banner-1"))
        // The view is there but its load has not run yet.
        assertEquals(0, app.messenger.call(m, "isShowing", null).value)
        app.idle()
        // 15% of the screen height in dp, kept within 50..90: 800 dp gives 120, so 90.
        val h = (app.activity.resources.configuration.screenHeightDp * 15 / 100).coerceIn(50, 90)
        assertEquals(h, app.call(m, "isShowing").value)
        val banner = app.banners().single()
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, banner.layoutParams.width)
        assertEquals(Gravity.BOTTOM, (banner.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals("banner-1", banner.adUnitId)
        assertEquals(
            listOf(
                """{"loaded":true,"heightBanner":$h,"adsLoaded":true}""",
                """{"loaded":true,"heightBanner":$h,"adsImpression":true}""",
                """{"loaded":true,"heightBanner":$h,"paidData":{"ad_source":"AdMob Network","amount":1000.0,"currency":"USD"}}""",
            ),
            app.events(e),
        )
        // A click opens the ad and adds one adsOpened event after idling.
        banner.performClick()
        app.idle()
        assertEquals("""{"loaded":true,"heightBanner":$h,"adsOpened":true}""", app.events(e).last())

        app.call(m, "dismiss")
        assertTrue(app.banners().isEmpty())
        assertEquals(0, app.call(m, "isShowing").value)
    }

    @Test
    fun emptyBannerIdFailsToLoad() {
        val app = AppHarness()
        app.messenger.listen(e)
        app.call(m, "show", mapOf("bannerId" to ""))
        // An empty id fails at once with height 0, and isShowing stays 0.
        assertEquals(listOf("""{"loaded":false,"heightBanner":0}"""), app.events(e))
        assertEquals(0, app.call(m, "isShowing").value)
        // The failed banner stays in place, but a click on it adds no event.
        app.banners().single().performClick()
        app.idle()
        assertEquals(1, app.events(e).size)
    }
}
