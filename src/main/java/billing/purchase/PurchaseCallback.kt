/*
 * Receives the outcome of one purchase started through BillingDataSource.startPurchase.
 */
package billing.purchase

import com.android.billingclient.api.ProductDetails

interface PurchaseCallback {
    fun onProductNotFound()
    fun onUserCancelled()
    fun onError()
    fun onPurchaseSuccess(product: ProductDetails)
}
