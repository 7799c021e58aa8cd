/*
 * Receives subscription and in-app product details after each BillingDataSource query.
 */
package billing.purchase

import com.android.billingclient.api.ProductDetails

interface PurchaseListener {
    fun onProductsUpdated(hasDetails: Boolean, subs: List<ProductDetails>, inapps: List<ProductDetails>)
}
