/*
 * Connects a Flutter method channel to a BillingDataSource. Dart asks it to load product lists or
 * start a purchase, and the answers go back to Dart as outgoing channel calls, not through the
 * MethodChannel.Result. The engine attach creates the channel. The activity attach stores the
 * FlutterActivity, and that has to happen before any init call, because the constructor receives
 * activity!!. The data source calls onProductsUpdated, which turns the product details into maps
 * and sends "initSubProIds". Purchase outcomes come back as "buyResult" with code 0 for not found,
 * 1 for cancelled, 2 for success and 3 for error.
 */
package billing.purchase

import com.android.billingclient.api.ProductDetails
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

class SubscriptionPlugin: FlutterPlugin, MethodCallHandler, ActivityAware,
    PurchaseListener {

    /**
     * Set in onAttachedToEngine; every invokeMethod in this class depends on that having run.
     */
    private lateinit var methodChannel: MethodChannel
    /**
     * Built by the first init call and then reused; later init calls only refresh it, so any new
     * id lists they carry are not passed on.
     */
    private var billingHelper: BillingDataSource? = null
    /**
     * Null until onAttachedToActivity, and none of the config-change or detach hooks change it;
     * while it is null, every runOnUiThread post is skipped and no result reaches Dart.
     */
    private var activity: FlutterActivity? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "wee_subscription")
        methodChannel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity as FlutterActivity
    }

    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}

    override fun onDetachedFromActivity() {}

    /**
     * Uses the same method name as the incoming init request, so Dart gets the answer as a call
     * coming in to it.
     */
    private fun sendInitResult(success: Boolean, dataProd: ArrayList<Map<String, Any?>>) {
        val initResult = mapOf(
            "success" to success,
            "data" to dataProd
        )
        methodChannel.invokeMethod("initSubProIds", initResult)
    }
    override fun onProductsUpdated(
        success: Boolean,
        subProducts: List<ProductDetails>,
        inappProducts: List<ProductDetails>
    ) {
        val data = ArrayList<Map<String, Any?>>()
        subProducts.forEach { p ->
            var formattedPrice = ""
            // Looks only at the first offer; with no offer the list is empty and the price stays
            // "".
            val phases = p.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList
                ?: listOf()
            // Use the price of the infinitely recurring phase (recurrence mode 1)
            for (phase in phases) {
                // The last matching phase wins; for a free-trial phase followed by an infinite
                // phase at "$4.99", the price becomes "$4.99".
                if (phase.recurrenceMode == ProductDetails.RecurrenceMode.INFINITE_RECURRING) {
                    formattedPrice = phase.formattedPrice
                }
            }
            val productData = mapOf<String, Any?>(
                "id" to p.productId,
                "price" to formattedPrice,
                "purchased" to false
            )
            data.add(productData)
        }
        inappProducts.forEach { p ->
            val formattedPrice = p.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
            val productData = mapOf<String, Any?>(
                "id" to p.productId,
                "price" to formattedPrice,
                "purchased" to false
            )
            data.add(productData)
        }
        // The send is posted to the UI thread because channel calls are made from the platform
        // main thread.
        activity?.runOnUiThread {
            sendInitResult(success, data)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initSubProIds" -> {
                // Both arguments are required; if either is missing, !! throws.
                val prodIds = call.argument<List<String>>("prod")!!
                val subIds = call.argument<List<String>>("sub")!!

                if (billingHelper == null) {
                    billingHelper = BillingDataSource(
                        activity!!,
                        subIds,
                        prodIds,
                        this
                    )
                } else billingHelper!!.refresh()
            }
            "initWithSubIds" -> {
                // The whole payload is cast to the id list; no in-app ids are used.
                val subIds = call.arguments as List<String>
                if (billingHelper == null) {
                    billingHelper = BillingDataSource(
                        activity!!,
                        subIds,
                        listOf(),
                        this
                    )
                } else billingHelper!!.refresh()
            }
            "buyProduct" -> {
                val id = call.arguments as String
                // When no data source exists yet, nothing happens and no buyResult is sent.
                billingHelper?.startPurchase(id, object : PurchaseCallback{
                    override fun onProductNotFound() {
                        activity?.runOnUiThread {
                            methodChannel.invokeMethod("buyResult", mapOf("code" to 0))
                        }
                    }

                    override fun onPurchaseSuccess(product: ProductDetails) {
                        // Currency and price come from the first phase of the first offer; a
                        // product with no subscription offer gives "" and 0.
                        val currency = product.subscriptionOfferDetails?.firstOrNull()
                            ?.pricingPhases?.pricingPhaseList?.firstOrNull()?.priceCurrencyCode ?: ""
                        val price = (product.subscriptionOfferDetails?.firstOrNull()
                            ?.pricingPhases?.pricingPhaseList?.firstOrNull()?.priceAmountMicros ?: 0L)
                        // 4_990_000 micros gives 4.99 * 0.63 = 3.1437, which is passed to
                        // PriceFormatter.format with 5.
                        val revenueData = mapOf(
                            "af_revenue" to PriceFormatter.format(price.toDouble()/1_000_000 * 0.63, 5),
                            "af_content_id" to product.productId,
                            "af_currency" to currency
                        )
                        activity?.runOnUiThread {
                            methodChannel.invokeMethod("buyResult", mapOf("code" to 2, "data" to revenueData))
                        }
                    }

                    override fun onUserCancelled() {
                        activity?.runOnUiThread {
                            methodChannel.invokeMethod("buyResult", mapOf("code" to 1))
                        }
                    }

                    override fun onError() {
                        activity?.runOnUiThread {
                            methodChannel.invokeMethod("buyResult", mapOf("code" to 3))
                        }
                    }
                })
            }
            else -> {
                // Any other method name is answered as not implemented.
                result.notImplemented()
            }
        }
    }
}
