/*
 * Connects to Google Play Billing when constructed, loads details for the given subscription and
 * in-app ids, and launches purchases for them. A successful setup sets the ready flag and starts a
 * concurrent query for both product types, and the results go to the PurchaseListener.
 * startPurchase looks the id up in those cached lists, keeps the product and its PurchaseCallback,
 * and launches the flow. Play then calls onPurchasesUpdated, which acknowledges new purchases and
 * reports the outcome to that saved callback.
 */
package billing.purchase

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.queryProductDetails
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BillingDataSource(private val activity: Activity,
                        private val subSkuIds: List<String>,
                        private val prodIds: List<String>,
                        private val billingListener: PurchaseListener): PurchasesUpdatedListener, BillingClientStateListener {

    private var billingClient: BillingClient
    /**
     * Set true only by a successful setup and cleared on disconnect; startPurchase refuses to
     * launch while it is false.
     */
    private var billingReady = false
    /**
     * Product of the latest startPurchase call, reported back by onPurchasesUpdated; cleared when
     * a purchase cannot start.
     */
    private var pendingProduct: ProductDetails? = null
    private var callback: PurchaseCallback? = null

    /**
     * Cached results of the last query, replaced wholesale by queryProducts and searched by
     * startPurchase.
     */
    private var subsDetails: MutableList<ProductDetails> = ArrayList()
    private var productDetails: MutableList<ProductDetails> = ArrayList()

    init {
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build())
                .build()

        // The connection result arrives asynchronously in onBillingSetupFinished, which then loads
        // product details.
        billingClient.startConnection(this)
    }

    private fun queryProducts(){
        GlobalScope.launch {
            coroutineScope {
                // Both queries run concurrently; a null result from either becomes an empty list.
                val subsRequest = async { getSubDetail() }
                val prodRequest = async { getProdDetail() }

                subsDetails = (subsRequest.await() ?: emptyList()) as MutableList<ProductDetails>
                productDetails = (prodRequest.await() ?: emptyList()) as MutableList<ProductDetails>
            }

            // hasDetails is true only when every requested id came back, e.g. 2 subscription and 3
            // in-app ids with 5 details returned; one unknown id makes it false.
            billingListener.onProductsUpdated(subsDetails.size + productDetails.size == prodIds.size + subSkuIds.size, subsDetails, productDetails)
        }
    }

    fun startPurchase(id: String, cb: PurchaseCallback) {
        callback = cb

        // Subscriptions are searched first, so an id present in both lists is treated as a
        // subscription.
        var isSub = true
        var product = subsDetails.firstOrNull { it.productId == id }

        if(product == null) {
            isSub = false
            product = productDetails.firstOrNull { it.productId == id }
        }

        // A missing product reports onProductNotFound; a product found while billing is not ready
        // is reported as a user cancellation.
        if(product == null || !billingReady) {
            pendingProduct = null
            if(product == null)
                callback!!.onProductNotFound()
            else
                callback!!.onUserCancelled()
            return
        }

        pendingProduct = product
        val productBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product)

        if(isSub) {
            // Subscriptions need an offer token; the first offer listed in the details is used.
            productBuilder.setOfferToken(product.subscriptionOfferDetails!!.first().offerToken)
        }

        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productBuilder.build()))
            .build()

        billingClient.launchBillingFlow(activity, params)
    }

    suspend fun getProdDetail(): List<ProductDetails>? {
        if(prodIds.isEmpty())
            return ArrayList()

        val prodList = prodIds.map { id -> QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(BillingClient.ProductType.INAPP).build() }
        val prodParams = QueryProductDetailsParams.newBuilder().setProductList(prodList).build()

        return withContext(Dispatchers.IO) {
            // queryProductDetails suspends until Play answers; productDetailsList may be null,
            // which queryProducts maps to an empty list.
            billingClient.queryProductDetails(prodParams).productDetailsList
        }
    }

    suspend fun getSubDetail(): List<ProductDetails>? {
        if(subSkuIds.isEmpty())
            return ArrayList()

        val subsList = subSkuIds.map { id -> QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(BillingClient.ProductType.SUBS).build() }
        val subParams = QueryProductDetailsParams.newBuilder().setProductList(subsList).build()

        return withContext(Dispatchers.IO) {
            billingClient.queryProductDetails(subParams).productDetailsList
        }
    }

    fun refresh() {
        queryProducts()
    }

    override fun onBillingServiceDisconnected() {
        Log.e("BillingSet", "Disconnected")
        billingReady = false
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.e("BillingSet", "Finis")
            billingReady = true
            refresh()
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // Success covers an OK result with purchases, or an already-owned item, which is treated
        // as one the user holds.
        if ((result.responseCode ==  BillingClient.BillingResponseCode.OK && purchases != null) ||
            result.responseCode ==  BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

            var purchased = false
            if(purchases != null) {
                for (purchase in purchases) {
                    // Only PURCHASED items count; a pending purchase neither triggers success nor
                    // gets acknowledged.
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED)
                        purchased = true
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                        val acknowledgeParams =
                            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                                .build()
                        // Newly completed purchases are acknowledged with their token;
                        // already-acknowledged ones are skipped.
                        billingClient.acknowledgePurchase(acknowledgeParams, this::onAcknowledged)
                    }
                }
            }
            // Success is reported for the product saved by startPurchase, not for the purchases in
            // the list.
            if(callback != null && (purchased || result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED))
                callback!!.onPurchaseSuccess(pendingProduct!!)

            if(result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Logged on every OK result, with the event name built from the pending product
                // id.
                FirebaseAnalytics.getInstance(activity).logEvent("sub_" + pendingProduct?.productId, null)
            }
        }
        else if(result.responseCode ==  BillingClient.BillingResponseCode.USER_CANCELED) {
            callback?.onUserCancelled()
        }
        else {
            callback?.onError()
        }
    }

    private fun onAcknowledged(billingResult: BillingResult) {
    }
}
