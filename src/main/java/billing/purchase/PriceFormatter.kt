/*
 * Formats numbers with a fixed count of decimals, always by Locale.ROOT conventions.
 */
package billing.purchase

import java.util.Locale

object PriceFormatter {
    /**
     * The value with that many decimal places, with a dot on every locale: format(6.2937, 5) gives "6.29370".
     */
    fun format(value: Double, digits: Int): String = String.format(Locale.ROOT, "%.${digits}f", value)
}
