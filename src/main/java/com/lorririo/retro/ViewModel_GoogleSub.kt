/*
 * Wraps a Google Play billing client in a view model and publishes everything it learns as one
 * immutable Info_GoogleSub snapshot in a StateFlow. Construction starts the connection, and only a
 * successful setup runs queryPlans, whose two async queries fill the SKU and product maps
 * independently. launchBillingFlow raises PresentingUI; the purchases listener lowers it again and
 * acknowledges each newly purchased, unacknowledged purchase, counting outstanding
 * acknowledgements. Every change goes through MutableStateFlow.update, so callbacks arriving close
 * together each apply their copy to the latest snapshot. onCleared ends the connection.
 */
package com.lorririo.retro

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Unknown until setup answers, Up after an OK setup, Unsupported when billing or the feature is
 * unavailable, and Down for any other setup failure, a disconnect or a failed SKU query.
 */
enum class GoogleSubStatus { Unknown, Up, Down, Unsupported }

/** What Google Play billing has told us: the plans on sale and what is going on with it. */
data class Info_GoogleSub(
    val skuDetails: Map<String, SkuDetails> = emptyMap(),         // id -> SkuDetails
    val productDetails: Map<String, ProductDetails> = emptyMap(), // id -> ProductDetails
    val listSkuDetails: List<SkuDetails>? = null,                 // null until the plans are known
    val status: GoogleSubStatus = GoogleSubStatus.Unknown,
    val PresentingUI: Boolean = false,                            // the Play Store purchase UI is up
    val PendingPurchaseOperations: Int = 0,                       // purchases not yet acknowledged
)

private const val TAG = "ViewModel_GoogleSub"
/**
 * The same ids go to both the SKU query and the product details query, so both maps are keyed by
 * these strings.
 */
private val kGoogleSkus = listOf("retro.earlyadopter.monthly", "retro.earlyadopter.yearly")

/** Connects to Google Play billing and keeps [stateFlow] up to date. */
class ViewModel_GoogleSub(application: Application) : AndroidViewModel(application) {
    // Writable only here; readers get the read-only stateFlow view of the same flow.
    private val fState = MutableStateFlow(Info_GoogleSub())
    val stateFlow: StateFlow<Info_GoogleSub> = fState

    // Every purchase update, whether it succeeded, was cancelled or failed, is routed to
    // onPurchasesUpdated.
    private val fBillingClient: BillingClient = BillingClient.newBuilder(application)
        .setListener { result, purchases -> onPurchasesUpdated(result, purchases) }
        .enablePendingPurchases()
        .build()

    init {
        fBillingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                Log.d(TAG, "billing setup: ${result.responseCode} ${result.debugMessage}")
                when (result.responseCode) {
                    // Plans are queried only after the status is Up, because both queries need a
                    // connected client.
                    BillingClient.BillingResponseCode.OK -> { fState.update { it.copy(status = GoogleSubStatus.Up) }; queryPlans() }
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED ->
                        fState.update { it.copy(status = GoogleSubStatus.Unsupported) }
                    else -> fState.update { it.copy(status = GoogleSubStatus.Down) }
                }
            }
            override fun onBillingServiceDisconnected() {
                // Only the status changes here; nothing in this class calls startConnection again.
                fState.update { it.copy(status = GoogleSubStatus.Down) }
            }
        })
    }

    private fun queryPlans() {
        val skuParams = SkuDetailsParams.newBuilder().setSkusList(kGoogleSkus).setType(BillingClient.SkuType.SUBS).build()
        fBillingClient.querySkuDetailsAsync(skuParams) { result, list ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK && list != null)
                // listSkuDetails keeps the list as Play returned it, and skuDetails indexes the
                // same entries by sku (associateBy keeps the last entry if an sku repeats). A
                // failed query or a null list marks the status Down even though the connection
                // itself is up.
                fState.update { it.copy(listSkuDetails = list, skuDetails = list.associateBy { d -> d.sku }) }
            else
                fState.update { it.copy(status = GoogleSubStatus.Down) }
        }
        val products = kGoogleSkus.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(BillingClient.ProductType.SUBS).build()
        }
        fBillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { result, list ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK)
                // A failed product query leaves productDetails and the status as they were.
                fState.update { it.copy(productDetails = list.associateBy { d -> d.productId }) }
        }
    }

    /** Starts Play's purchase UI for skuDetails; oldPurchaseToken (when switching plans) is the purchase it replaces. */
    fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails, oldPurchaseToken: String?) {
        val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
        // Only when switching plans: the update params name the purchase the new one replaces.
        if (oldPurchaseToken != null)
            params.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(oldPurchaseToken).build())
        val result = fBillingClient.launchBillingFlow(activity, params.build())
        // PresentingUI is true only if the launch returned OK; a failed launch sets it back to
        // false.
        fState.update { it.copy(PresentingUI = result.responseCode == BillingClient.BillingResponseCode.OK) }
    }

    /** The Play Billing Library cannot cancel; the user cancels on Play's page for that subscription. */
    fun cancelSub(activity: Activity, subsId: String, purchaseToken: String) {
        Log.d(TAG, "cancel $subsId (${purchaseToken.take(8)}...)")
        // The sku and the package name are placed in the query string as given, without URL
        // encoding.
        val url = "https://play.google.com/store/account/subscriptions?sku=%s&package=%s".format(subsId, activity.packageName)
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // Any purchase update, including a cancel or an error, means the purchase UI is gone.
        fState.update { it.copy(PresentingUI = false) }
        // On a non-OK result or a null list nothing is acknowledged, but PresentingUI has already
        // been cleared.
        if (result.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) return
        for (purchase in purchases) {
            // Pending purchases and ones already acknowledged are skipped, so only new, completed
            // purchases are counted.
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged) continue
            // Raised before the request and lowered in its callback whatever the result, so two
            // new purchases give 2, then 0 once both callbacks have run.
            fState.update { it.copy(PendingPurchaseOperations = it.PendingPurchaseOperations + 1) }
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            fBillingClient.acknowledgePurchase(params) {
                fState.update { it.copy(PendingPurchaseOperations = it.PendingPurchaseOperations - 1) }
            }
        }
    }

    override fun onCleared() {
        // Releases the billing connection when the view model is discarded.
        fBillingClient.endConnection()
    }
}
