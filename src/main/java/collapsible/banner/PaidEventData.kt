/*
 * Holds one paid-event revenue record and converts it into the map sent under "paidData" in banner
 * updates.
 */
package collapsible.banner

class PaidEventData(private val adSource: String, private val amount: Double, private val currencyBanner: String) {
    fun toMap(): Map<String, Any> {
        return mapOf(
            "ad_source" to adSource,
            "amount" to amount,
            "currency" to currencyBanner
        )
    }
}
