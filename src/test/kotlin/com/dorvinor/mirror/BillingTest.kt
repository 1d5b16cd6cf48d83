/*
 * Tests BillingManager in two ways. With billing disabled, every entry point answers right away
 * with false, empty lists or FEATURE_NOT_SUPPORTED, and the test checks this without idling the
 * looper. With a purchase fed straight into onPurchasesUpdated, the listener's onPurchaseSuccess
 * and the server's plan change only once StandIn.paid accepts that product and token. restartApp
 * runs first in each test so that BillingManager.get builds a fresh instance.
 */
package com.dorvinor.mirror

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

/** BillingManager with BILLING_ENABLED false, and a purchase Play reports verified with the stand-in. */
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun disabledBillingAnswersFalseNoProductsAndNotSupported() {
        restartApp()
        val billing = BillingManager.get(app)
        var connected: Boolean? = null
        // The three callbacks are asserted straight after these calls, with no looper turn, so
        // with billing off each must call back before returning.
        billing.startConnection { connected = it }
        var products: List<ProductDetails>? = null
        billing.queryProducts { products = it }
        var owned: List<Purchase>? = null
        billing.restorePurchases { owned = it }
        assertEquals(false, connected)
        assertEquals(emptyList<ProductDetails>(), products)
        assertEquals(emptyList<Purchase>(), owned)
        // ProductDetails is built from JSON through its String constructor, opened by reflection,
        // naming the monthly subscription product so that launchPurchaseFlow gets a real product
        // to refuse.
        val details = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
            .apply { isAccessible = true }
            .newInstance("""{"productId":"${BillingConstants.PRODUCT_PRO_MONTHLY}","type":"subs","title":"Pro","name":"Pro"}""")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
            billing.launchPurchaseFlow(activity, details).responseCode)
    }

    @Test fun aPurchaseCountsOnlyOnceTheServerVerifiesItPaid() {
        StandIn.ensureUp()
        restartApp()
        val email = newEmail()
        call<String> { ApiClient.get(app).register(email, "password1", null, it) }.getOrThrow()
        val billing = BillingManager.get(app)
        val succeeded = mutableListOf<String>()
        billing.addListener(object : BillingManager.BillingStateListener {
            override fun onPurchaseSuccess(purchase: Purchase) { succeeded += purchase.purchaseToken }
        })
        // Builds a Purchase from JSON with state 0, the given token and acknowledged false, and
        // delivers it with an OK result, the way the billing client reports an update.
        fun reported(token: String) = billing.onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
            listOf(Purchase("""{"orderId":"o-$token","packageName":"${app.packageName}","productId":"${BillingConstants.PRODUCT_PRO_MONTHLY}","purchaseTime":1,"purchaseState":0,"purchaseToken":"$token","acknowledged":false}""", "sig")))

        reported("unpaid")
        // Fifteen turns of 100 ms looper time and 100 ms real time let the server check finish;
        // StandIn.paid has not been set to accept "unpaid", so no success may fire.
        repeat(15) { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
        assertTrue(succeeded.isEmpty())
        assertEquals("free", call<ApiClient.BillingStatusResponse> { ApiClient.get(app).getBillingStatus(it) }.getOrThrow().plan)

        // From here on, only the monthly product with token "paid" counts as paid.
        StandIn.paid = { product, token -> product == BillingConstants.PRODUCT_PRO_MONTHLY && token == "paid" }
        try {
            reported("paid")
            // Comparing with a one-item list also proves the success fired only once and never for
            // "unpaid".
            await { succeeded == listOf("paid") }
            assertEquals("pro", call<ApiClient.BillingStatusResponse> { ApiClient.get(app).getBillingStatus(it) }.getOrThrow().plan)
        } finally {
            // StandIn.paid is shared by the whole process, so it is reset even when an assertion
            // fails.
            StandIn.paid = { _, _ -> false }
        }
    }
}
