package com.dorvinor.mirror

import android.app.Activity
import android.content.Context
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
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Google Play Billing wrapper for The Frunk Store.
 *
 * Singleton, obtained via [get].
 */
class BillingManager private constructor(context: Context) : PurchasesUpdatedListener {

    /**
     * The application context keeps this singleton from holding on to whichever Activity was
     * passed to get().
     */
    private val appContext: Context = context.applicationContext
    private val apiClient : ApiClient = ApiClient.get(appContext)

    /**
     * Pending one-time purchases reach onPurchasesUpdated with a PENDING state. The PURCHASED
     * checks below leave them unprocessed until they complete.
     */
    private val pendingPurchasesParams = PendingPurchasesParams.newBuilder()
        .enableOneTimeProducts()
        .build()

    /**
     * The manager is itself the PurchasesUpdatedListener, so purchase results from every flow,
     * whichever Activity launched it, arrive in onPurchasesUpdated.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(appContext)
        .setListener(this)
        .enablePendingPurchases(pendingPurchasesParams)
        .build()

    /**
     * Only ConnectionStateListener writes this. It becomes true after an OK setup and false after
     * a failed setup or a disconnect.
     */
    private var isConnected : Boolean = false
    /**
     * This is cleared and refilled on each successful query. A failed query leaves the previous
     * entries in place.
     */
    private val cachedProductDetails = ConcurrentHashMap<String, ProductDetails>()

    /** Read-only snapshot of the last product-details query by productId. */
    fun getCachedProduct(productId: String): ProductDetails? = cachedProductDetails[productId]

    /** Listeners registered via [addListener]/[removeListener]. */
    private val stateListeners: CopyOnWriteArrayList<BillingStateListener> = CopyOnWriteArrayList()

    // ── Public listener API ──

    interface BillingStateListener {
        // The empty default bodies let a listener override only the callbacks it needs.
        fun onBillingSetupFinished(success: Boolean) {}
        fun onProductsQueried(products: List<ProductDetails>) {}
        fun onPurchaseSuccess(purchase: Purchase) {}
    }

    /**
     * Register a listener to receive billing state callbacks (setup result,
     * product query completion, and purchase success). Use this instead of
     * or in addition to passing lambda callbacks to [startConnection],
     * [queryProducts], or [restorePurchases], which are single-shot.
     */
    fun addListener(listener: BillingStateListener) {
        // CopyOnWriteArrayList lets the loops below iterate while listeners add or remove
        // themselves, even from inside a callback.
        stateListeners.add(listener)
    }

    fun removeListener(listener: BillingStateListener) {
        stateListeners.remove(listener)
    }

    // ── Connection ──

    /**
     * Initiate connection to Google Play Billing. Must be called before
     * any purchase operation.
     *
     * @param onConnected  Called once setup finishes with [true] on
     *                     [BillingClient.BillingResponseCode.OK].
     */
    fun startConnection(onConnected: ((Boolean) -> Unit)? = null) {
        // With billing disabled, the callback still fires exactly once, with false.
        if (!BuildConfig.BILLING_ENABLED) {
            onConnected?.invoke(false)
            return
        }

        // Each call gets its own state listener, so the setup result reaches the callback of the
        // call that started it.
        val connectionListener = ConnectionStateListener(this, onConnected)
        billingClient.startConnection(connectionListener)
    }

    // ── Product query ──

    /**
     * Query available product details from Google Play.
     *
     * When not connected yet, connects first and queries once the
     * connection is up.
     */
    fun queryProducts(onComplete: ((List<ProductDetails>) -> Unit)? = null) {
        if (!BuildConfig.BILLING_ENABLED) {
            onComplete?.invoke(emptyList())
            return
        }
        // When not connected, this connects and then re-enters. If setup fails, onComplete still
        // fires once, with an empty list.
        if (!isConnected) {
            startConnection { ok ->
                if (ok) {
                    queryProducts(onComplete)
                } else {
                    onComplete?.invoke(emptyList())
                }
            }
            return
        }

        // Every id in ALL_SUBSCRIPTION_PRODUCTS is queried as a subscription. An id that Play does
        // not return is simply missing from productDetailsList.
        val productIds = BillingConstants.ALL_SUBSCRIPTION_PRODUCTS

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                productIds.map { productId ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                }
            )
            .build()

        billingClient.queryProductDetailsAsync(params) { billingResult, queryResult: QueryProductDetailsResult ->
            val productDetailsList = queryResult.productDetailsList
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Cache by product id for getCachedProduct.
                cachedProductDetails.clear()
                // Entries are keyed by productId. For example, if only PRODUCT_PRO_MONTHLY comes
                // back, getCachedProduct(PRODUCT_LIGHT_MONTHLY) returns null.
                for (details in productDetailsList) {
                    cachedProductDetails[details.productId] = details
                }
                Log.i(TAG, "Product details queried: ${productDetailsList.size} items found")

                // Fire registered listeners
                for (listener in stateListeners) {
                    // runCatching stops one throwing listener from skipping the remaining
                    // listeners and onComplete.
                    runCatching { listener.onProductsQueried(productDetailsList) }
                        .onFailure { Log.w(TAG, "listener error: ${it.message}") }
                }

                onComplete?.invoke(productDetailsList)
            } else {
                Log.w(TAG, "queryProductDetailsAsync failed: code=${billingResult.responseCode}")
                onComplete?.invoke(emptyList())
            }
        }
    }

    // ── Purchase ──

    /**
     * Launch the purchase flow for a subscription product.
     *
     * Uses [offerToken] when given, otherwise the first subscription
     * offer of the provided [ProductDetails].
     */
    fun launchPurchaseFlow(
        activity: Activity,
        productDetails: ProductDetails,
        offerToken: String? = null
    ): BillingResult {
        if (!BuildConfig.BILLING_ENABLED) {
            Log.w(TAG, "launchPurchaseFlow: BILLING_ENABLED is false")
            return BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
                .setDebugMessage("Billing is not enabled")
                .build()
        }
        // Token order is the explicit offerToken, then the first subscription offer. A product
        // with no offers returns ERROR without launching a flow.
        val token = offerToken
            ?: productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
            ?: run {
                Log.w(TAG, "launchPurchaseFlow: no offer token for ${productDetails.productId}")
                return BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                    .setDebugMessage("No offer token")
                    .build()
            }

        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(token)
                .build()
        )

        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        // This code only tells whether the flow launched. The purchase outcome arrives later in
        // onPurchasesUpdated.
        val result = billingClient.launchBillingFlow(activity, flowParams)
        Log.i(TAG, "launchPurchaseFlow: code=${result.responseCode} product=${productDetails.productId}")
        return result
    }

    // ── Restore ──

    /**
     * Query the subscriptions owned by this Google account, process the
     * purchased ones and pass the list to [onComplete].
     */
    fun restorePurchases(onComplete: ((List<Purchase>) -> Unit)? = null) {
        if (!BuildConfig.BILLING_ENABLED) {
            onComplete?.invoke(emptyList())
            return
        }
        // Unlike queryProducts, this does not connect on demand; it reports an empty list instead.
        if (!isConnected) {
            Log.w(TAG, "restorePurchases: not connected")
            onComplete?.invoke(emptyList())
            return
        }

        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()

        billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.i(TAG, "restorePurchases found ${purchases.size} purchases")
                // Process each purchase — acknowledge if needed
                for (purchase in purchases) {
                    // Only PURCHASED entries are verified. Pending ones are still included in the
                    // list passed to onComplete.
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        processPurchase(purchase)
                    }
                }
                onComplete?.invoke(purchases)
            } else {
                Log.w(TAG, "restorePurchases failed: code=${billingResult.responseCode}")
                onComplete?.invoke(emptyList())
            }
        }
    }

    // ── Acknowledge ──

    /**
     * Acknowledge a purchase with Google Play; already acknowledged
     * purchases report success right away.
     */
    fun acknowledgePurchase(purchase: Purchase, onComplete: ((Boolean) -> Unit)? = null) {
        // The acknowledged flag is read from the Purchase object as passed in, with no Play call.
        if (purchase.isAcknowledged) {
            onComplete?.invoke(true)
            return
        }

        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        // Any non-OK code reports false. No retry is made here.
        billingClient.acknowledgePurchase(params) { billingResult ->
            val ok = billingResult.responseCode == BillingClient.BillingResponseCode.OK
            if (!ok) {
                Log.w(TAG, "Acknowledge failed: code=${billingResult.responseCode}")
            }
            onComplete?.invoke(ok)
        }
    }

    // ── Purchase listener ──

    /**
     * Called by Play Services when a purchase completes, is cancelled, or fails.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // An OK result with a null list does not match this branch and is logged by the warning
        // branch.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    processPurchase(purchase)
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "User canceled purchase flow")
        } else {
            Log.w(TAG, "onPurchasesUpdated error code=${billingResult.responseCode}")
        }
    }

    /**
     * Process a signed Purchase: verify with FrunkStore API, then acknowledge.
     */
    private fun processPurchase(purchase: Purchase) {
        // Only the first product id of the purchase is sent for verification.
        val productId = purchase.products.firstOrNull() ?: ""
        val purchaseToken = purchase.purchaseToken
        Log.i(TAG, "Processing purchase for product: $productId")

        // Verify the purchase with the FrunkStore API
        apiClient.verifyPurchase(productId, purchaseToken) { result ->
            result.onSuccess { verifyResult ->
                if (verifyResult.verified && verifyResult.plan != "free") {
                    Log.i(TAG, "Server verified purchase for $productId (plan=${verifyResult.plan})")
                    // Server confirmed active — acknowledge
                    if (!purchase.isAcknowledged) {
                        // Listeners fire straight away, without waiting for the acknowledge
                        // result.
                        acknowledgePurchase(purchase)
                    }
                    for (listener in stateListeners) {
                        runCatching { listener.onPurchaseSuccess(purchase) }
                            .onFailure { Log.w(TAG, "listener error: ${it.message}") }
                    }
                } else {
                    // Server says unverified or free plan — do NOT acknowledge
                    Log.i(TAG, "Purchase unverified/not active for $productId (status=${verifyResult.status}) - not acknowledging")
                }
            }.onFailure { e ->
                // Server error — do NOT acknowledge
                Log.w(TAG, "Server verify failed: ${e.message} - not acknowledging")
            }
        }
    }

    // ── Connection state callback ──

    private class ConnectionStateListener(
        private val manager: BillingManager,
        private val onConnected: ((Boolean) -> Unit)?
    ) : BillingClientStateListener {
        /**
         * isConnected is set first so that queryProducts and restorePurchases below see the
         * connection. Registered listeners run next, and the per-call callback runs last.
         */
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            val ok = billingResult.responseCode == BillingClient.BillingResponseCode.OK
            manager.isConnected = ok
            Log.i(TAG, "Billing setup finished: code=${billingResult.responseCode}, ok=$ok")
            if (ok) {
                manager.queryProducts()
                manager.restorePurchases()
            }
            // Fire registered listeners
            for (listener in manager.stateListeners) {
                runCatching { listener.onBillingSetupFinished(ok) }
                    .onFailure { Log.w(TAG, "listener error: ${it.message}") }
            }
            onConnected?.invoke(ok)
        }

        override fun onBillingServiceDisconnected() {
            // This only records the state. Reconnection happens on the next queryProducts call or
            // an explicit startConnection.
            manager.isConnected = false
            Log.i(TAG, "Billing service disconnected")
        }
    }

    // ── Singleton ──

    companion object {
        private const val TAG = "BillingManager"

        @Volatile
        private var instance: BillingManager? = null

        fun get(context: Context): BillingManager {
            // The volatile read skips locking once the instance exists. The second check inside
            // synchronized stops two threads from each building a BillingClient.
            return instance ?: synchronized(this) {
                instance ?: BillingManager(context).also { instance = it }
            }
        }
    }
}
