/*
 * Drives the wee_subscription channel through AppHarness and checks what the app sends to Flutter
 * under initSubProIds and buyResult. BillingClient.nextFlowOutcome decides how the next purchase
 * flow ends, and the billing.catalogue property points the store catalogue at a JSON file. reset
 * clears both after each test and restores the default locale, so no test leaks into the next.
 */
package billing.purchase

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import com.bellanex.randompicker.AppHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SubscriptionPluginTest {
    private val ch = "wee_subscription"
    private val locale = Locale.getDefault()

    @After
    fun reset() {
        BillingClient.nextFlowOutcome = null
        System.clearProperty("billing.catalogue")
        Locale.setDefault(locale)
    }

    /**
     * Initialisation answers later, so each test waits until the first initSubProIds answer has
     * arrived.
     */
    private fun started(method: String, args: Any): AppHarness = AppHarness().apply {
        call(ch, method, args)
        assertTrue(waitUntil { sentTo("initSubProIds").isNotEmpty() })
    }

    private fun item(id: String, price: String) = mapOf("id" to id, "price" to price, "purchased" to false)

    @Test
    fun initListsRecurringAndOneTimePricesAndRefreshes() {
        // Subscriptions come before one-time products in the expected list, each priced and not
        // purchased.
        val app = started("initSubProIds", mapOf("prod" to listOf("remove_ads"), "sub" to listOf("premium_monthly")))
        val expected = mapOf("success" to true,
            "data" to listOf(item("premium_monthly", "$1.99"), item("remove_ads", "$2.99")))
        assertEquals(listOf(expected), app.sentTo("initSubProIds"))

        // Calling init again refreshes and sends a second, identical answer.
        app.call(ch, "initSubProIds", mapOf("prod" to listOf("remove_ads"), "sub" to listOf("premium_monthly")))
        assertTrue(app.waitUntil { app.sentTo("initSubProIds").size == 2 })
        assertEquals(expected, app.sentTo("initSubProIds")[1])
    }

    @Test
    fun initWithSubIdsFailsWhenAProductIsMissing() {
        // initWithSubIds also answers under initSubProIds; a missing id turns success false, while
        // found items are still listed.
        val app = started("initWithSubIds", listOf("premium_monthly", "not_in_store"))
        assertEquals(listOf(mapOf("success" to false, "data" to listOf(item("premium_monthly", "$1.99")))),
            app.sentTo("initSubProIds"))
    }

    @Test
    fun buyAnswersNotFoundCancelledAndError() {
        val app = started("initSubProIds", mapOf("prod" to listOf("remove_ads"), "sub" to listOf<String>()))
        // The three buys answer in order: an unknown product, a flow left without an outcome, and
        // a flow that ends in ERROR.
        app.call(ch, "buyProduct", "not_in_store")
        app.call(ch, "buyProduct", "remove_ads")
        BillingClient.nextFlowOutcome = BillingResponseCode.ERROR to null
        app.call(ch, "buyProduct", "remove_ads")
        assertEquals(listOf(0, 1, 3).map { mapOf("code" to it) }, app.sentTo("buyResult"))
    }

    @Test
    fun boughtSubscriptionReportsFirstPhaseRevenueAndIsAcknowledged() {
        // The first phase (9.99 EUR) is not the recurring one, so revenue must come from it.
        val file = File.createTempFile("catalogue", ".json").apply { deleteOnExit() }
        file.writeText("""[{"productId": "pro", "productType": "subs", "subscriptionOfferDetails": [{"offerToken": "t",
            "pricingPhases": {"pricingPhaseList": [
              {"formattedPrice": "€9.99", "priceAmountMicros": 9990000, "priceCurrencyCode": "EUR", "recurrenceMode": 2},
              {"formattedPrice": "€1.00", "priceAmountMicros": 1000000, "priceCurrencyCode": "EUR", "recurrenceMode": 1}]}}]}]""")
        System.setProperty("billing.catalogue", file.path)
        Locale.setDefault(Locale.GERMANY) // the revenue keeps its dot on every locale
        val app = started("initSubProIds", mapOf("prod" to listOf<String>(), "sub" to listOf("pro")))

        val purchase = Purchase(listOf("pro"), "token", Purchase.PurchaseState.PURCHASED)
        BillingClient.nextFlowOutcome = BillingResponseCode.OK to purchase
        app.call(ch, "buyProduct", "pro")

        // The revenue string has five decimals, as PriceFormatter.format gives with digits 5.
        val data = mapOf("af_revenue" to "6.29370", "af_content_id" to "pro", "af_currency" to "EUR")
        assertEquals(listOf(mapOf("code" to 2, "data" to data)), app.sentTo("buyResult"))
        // The bought subscription must be acknowledged and an analytics event starting with
        // sub_pro logged.
        assertTrue(purchase.isAcknowledged)
        assertTrue(ShadowLog.getLogs().any { it.tag == "FirebaseAnalytics" && it.msg.startsWith("logEvent sub_pro ") })
    }
}
