package com.dorvinor.mirror

/**
 * Shared constants for Google Play Billing (subscriptions).
 *
 * Product IDs here must match the ones configured in Play Console.
 */
object BillingConstants {

    /** Subscription product id for Frunk Light (monthly). */
    const val PRODUCT_LIGHT_MONTHLY = "frunk_light_monthly"

    /** Subscription product id for Frunk Pro (monthly). */
    const val PRODUCT_PRO_MONTHLY = "frunk_pro_monthly"

    /**
     * This collects every subscription id above. A new product constant is not included until it
     * is also listed here.
     */
    val ALL_SUBSCRIPTION_PRODUCTS: List<String> = listOf(
        PRODUCT_LIGHT_MONTHLY,
        PRODUCT_PRO_MONTHLY,
    )

    /** Google Play page for managing subscriptions. */
    const val PLAY_SUBSCRIPTIONS_URL =
        "https://play.google.com/store/account/subscriptions"
}
