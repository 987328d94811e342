/*
 * Reduces a Play Billing subscription product to its product id and one formatted price string.
 */
package com.lorririo.retro

import com.android.billingclient.api.ProductDetails

data class GoogleSub(
        val id: String,
        val price: String,
) {
    companion object {
        fun init(productDetails: ProductDetails) : GoogleSub {
            val id = productDetails.productId
            // The price comes from the first pricing phase of the first offer only.
            val price = productDetails.subscriptionOfferDetails!!.first().pricingPhases.pricingPhaseList.first().formattedPrice
            return GoogleSub(id, price)
        }
    }
}
