/*
 * Holds a single Amazon In-App Purchasing listener that its constructor registers, then uses to
 * request user data and product data for the two subscription SKUs. Amazon answers through the
 * listener callbacks. Product data fills the Compose map subscriptionSKUs, and user data goes into
 * the current AmazonUserState holder. setAmazonUserState swaps in a holder supplied by the caller
 * and first copies over whatever has already arrived, so answers received earlier are kept.
 */
package com.lorririo.retro.amazon_iap

import android.util.Log
import androidx.compose.runtime.mutableStateMapOf
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.UserDataResponse
import com.lorririo.retro.App

/** The user as the Amazon Appstore knows them (unknown until Amazon answers). */
class AmazonUserState {
    var userId: String? = null
    var marketplace: String? = null
}

/**
 * Talks to Amazon In-App Purchasing: which subscription plans are on sale (subscriptionSKUs, a Compose
 * state, so the screen follows it) and who the user is. Purchases themselves reach the user's
 * subscription records through the game server.
 */
class SubscriptionManager private constructor() : PurchasingListener {
    companion object {
        private const val TAG = "SubscriptionManager"
        /**
         * The SKUs whose product data is requested at construction.
         */
        private val kSkus = setOf(
            "com.lorririo.retro.subscription.earlyadopter.monthly",
            "com.lorririo.retro.subscription.earlyadopter.yearly")
        private var sInstance: SubscriptionManager? = null

        /** The one manager; forceRefresh starts a new one, which asks Amazon again. */
        @JvmStatic
        fun getInstance(forceRefresh: Boolean): SubscriptionManager {
            // forceRefresh always builds a new manager, which registers again and sends fresh user
            // and product requests.
            if (forceRefresh || sInstance == null) sInstance = SubscriptionManager()
            // Cannot be null here: the line above assigns it whenever it was null.
            return sInstance!!
        }
    }

    // sku -> product
    val subscriptionSKUs = mutableStateMapOf<String, Product>()
    private var fUserState = AmazonUserState()

    init {
        PurchasingService.registerListener(App.sGetContext(), this)
        PurchasingService.getUserData()
        PurchasingService.getProductData(kSkus)
    }

    /** The state the screen holds; what is known of the user goes into it. */
    fun setAmazonUserState(state: AmazonUserState) {
        // Passing in the holder already in use leaves it unchanged.
        if (state === fUserState) return
        // Values that have already arrived, or null if Amazon has not answered yet, are copied,
        // and later user-data responses write into the new holder.
        state.userId = fUserState.userId
        state.marketplace = fUserState.marketplace
        fUserState = state
    }

    override fun onUserDataResponse(response: UserDataResponse) {
        Log.d(TAG, "user data: ${response.requestStatus}")
        if (response.requestStatus == UserDataResponse.RequestStatus.SUCCESSFUL) {
            // Only a successful response writes, so a failed one leaves earlier values in place.
            fUserState.userId = response.userData.userId
            fUserState.marketplace = response.userData.marketplace
        }
    }

    override fun onProductDataResponse(response: ProductDataResponse) {
        Log.d(TAG, "product data: ${response.requestStatus}")
        if (response.requestStatus == ProductDataResponse.RequestStatus.SUCCESSFUL)
            // putAll adds or replaces entries; a SKU missing from a later response keeps its
            // earlier entry.
            subscriptionSKUs.putAll(response.productData)
    }

    override fun onPurchaseResponse(response: PurchaseResponse) {
        // Purchase responses are only logged here.
        Log.d(TAG, "purchase ${response.requestId}: ${response.requestStatus}")
    }
}
