package com.lorririo.retro

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalInspectionMode

import com.android.billingclient.api.SkuDetails
import com.lorririo.retro.amazon_iap.SubscriptionManager
import com.lorririo.retro.argonui.kThick
import com.lorririo.retro.theming.Gray888

import kotlinx.coroutines.delay

private val kShowDebugStuff: Boolean = false

@Composable
private fun Show_SubscribeOrSubscriptions(
    modifier: Modifier = Modifier,
    info_GoogleSub: Info_GoogleSub,
    onLaunchBillingFlow: ((SkuDetails, String?) -> Unit)?,
    subscriptionManager: SubscriptionManager?,
    onStartAmazonPurchaseFlow: ((String) -> Unit)?,
    onManageSub: (String) -> Unit,
    onCancelSub: ((String, String) -> Unit)?,
    subscriptionsSummary: SubscriptionsSummary,
    includeTopSpacer: Boolean = false
)
{
    // Initialised to the current time so the first frame already shows correct times, before the
    // ticking loop first runs.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }

    //tick the clock once a second so the displayed times stay current
    LaunchedEffect(Unit)
    {
        // The loop has no exit of its own. It stops only when the coroutine is cancelled, which
        // happens when this composable leaves the composition.
        while (true)
        {
            now = System.currentTimeMillis()
            delay(1000L)
        }
    }

    val scrollState = rememberScrollState()

    Column(
        modifier = modifier
            .verticalFadingEdge(scrollState, kThick() * 3)
            .verticalScroll(scrollState),
        horizontalAlignment = Alignment.CenterHorizontally
    )
    {
        if (includeTopSpacer)
        {
            Spacer(Modifier.height(kThick()))
        }

        if (!subscriptionsSummary.hasAnyLiveSubscription())
        {
            // Inspection mode lets previews take the Google path on machines without Play
            // Services.
            if (LocalInspectionMode.current || sIsGooglePlayServicesAvailable())
            {
                // A null list means no SKU details are available yet, so the billing status
                // decides between a spinner and a message.
                if (info_GoogleSub.listSkuDetails != null)
                {
                    // Without a billing callback, no purchase panels are drawn at all, even when
                    // SKU details exist.
                    if (onLaunchBillingFlow != null)
                    {
                        for (details in info_GoogleSub.listSkuDetails)
                        {
                            // SKUs other than the two known ones are still shown, labelled
                            // "Unknown".
                            val periodLabel = when (details.sku)
                            {
                                "retro.earlyadopter.monthly" -> "Monthly"
                                "retro.earlyadopter.yearly" -> "Yearly"
                                else -> "Unknown"
                            }

                            Show_OneGoogleSubscribePanel(
                                Modifier.aspectRatio(4.0f),
                                periodLabel,
                                details.price,
                                onClick = { onLaunchBillingFlow(details, null) }
                            )
                            Spacer(Modifier.height(kThick()))
                        }
                    }
                }
                else
                {
                    when (info_GoogleSub.status)
                    {
                        GoogleSubStatus.Up -> CircularProgressIndicator(Modifier)

                        GoogleSubStatus.Down -> Show_StatusText("Unable to connect to Google services currently. Please try again later")

                        GoogleSubStatus.Unknown ->
                        {
                            CircularProgressIndicator(Modifier)
                            Show_StatusText("Google billing status unknown")
                        }

                        GoogleSubStatus.Unsupported -> Show_StatusText("Google billing unsupported")

                        else -> Show_StatusText("Hmmm")
                    }
                }
            }
            else if (sIsAmazonAvailable())
            {
                // Callers must supply a subscriptionManager whenever Amazon is available, or this
                // throws.
                for (entry in subscriptionManager!!.subscriptionSKUs.entries)
                {
                    val subscriptionPeriod = entry.value.subscriptionPeriod
                    val price = entry.value.price
                    val sku = entry.value.sku

                    Show_OneAmazonSubscribePanel(
                        Modifier.aspectRatio(4.0f),
                        subscriptionPeriod,
                        price,
                        onClick = remember(onStartAmazonPurchaseFlow, sku) {
                            { onStartAmazonPurchaseFlow?.invoke(sku) }
                        }
                    )
                    Spacer(Modifier.height(kThick()))
                }
            }
            else
            {
                Show_StatusText("No app store supported in this device")
            }
        }
        else
        {
            if (kShowDebugStuff)
            {
                Text(
                    "Now: " + millisAsDate(now, now),
                    color = Gray888,
                    style = MaterialTheme.typography.caption
                )
            }

            //set once the first subscription has been shown, so the following ones get separated by a spacer
            var spacerNeeded = false

            // The first call emits nothing and later calls emit a spacer. For example, comp plus
            // monthly plus yearly gives two spacers, and none go above the first item.
            @Composable
            fun pEmitSpacerIfNeeded()
            {
                if (spacerNeeded)
                {
                    Spacer(Modifier.height(kThick()))
                }
                spacerNeeded = true
            }

            if (subscriptionsSummary.comp != null)
            {
                pEmitSpacerIfNeeded()
                ShowOneSubscription_Comp(now, subscriptionsSummary.comp, subscriptionsSummary.hasAnyNonComp())
            }

            if (subscriptionsSummary.googleMonthlyEvenIfCancelling != null)
            {
                pEmitSpacerIfNeeded()
                val purchaseToken = subscriptionsSummary.googleMonthlyEvenIfCancelling.purchaseToken
                var onAction: (() -> Unit)? = null
                var actionLabel: String? = null
                var actionIsCancel = false

                // When more than one subscription is uncancelled, cancelling replaces switching.
                // If the callback or token is missing, no action is shown at all.
                if (subscriptionsSummary.hasMultipleUncancelledSubscriptions())
                {
                    if (onCancelSub != null && purchaseToken != null)
                    {
                        onAction = remember(onCancelSub, purchaseToken) {
                            { onCancelSub("retro.earlyadopter.monthly", purchaseToken) }
                        }
                        actionLabel = "Cancel"
                        actionIsCancel = true
                    }
                }
                else if (subscriptionsSummary.googleYearly == null && onLaunchBillingFlow != null && purchaseToken != null)
                {
                    info_GoogleSub.listSkuDetails?.firstOrNull { it.sku == "retro.earlyadopter.yearly" }?.let {
                        onAction = { onLaunchBillingFlow(it, purchaseToken) }
                        actionLabel = "Switch to Yearly"
                    }
                }

                ShowOneSubscription_Google(
                    now,
                    "retro.earlyadopter.monthly",
                    subscriptionsSummary.googleMonthlyEvenIfCancelling,
                    onManageSub,
                    onAction,
                    actionLabel,
                    actionIsCancel
                )
            }

            if (subscriptionsSummary.googleYearlyEvenIfCancelling != null)
            {
                pEmitSpacerIfNeeded()
                val purchaseToken = subscriptionsSummary.googleYearlyEvenIfCancelling.purchaseToken
                var onAction: (() -> Unit)? = null
                var actionLabel: String? = null
                var actionIsCancel = false

                // This follows the same rule as the monthly entry, but cancelling goes to the
                // yearly SKU.
                if (subscriptionsSummary.hasMultipleUncancelledSubscriptions())
                {
                    if (onCancelSub != null && purchaseToken != null)
                    {
                        onAction = remember(onCancelSub, purchaseToken) {
                            { onCancelSub("retro.earlyadopter.yearly", purchaseToken) }
                        }
                        actionLabel = "Cancel"
                        actionIsCancel = true
                    }
                }
                else if (subscriptionsSummary.googleMonthlyEvenIfCancelling == null && onLaunchBillingFlow != null && purchaseToken != null)
                {
                    info_GoogleSub.listSkuDetails?.firstOrNull { it.sku == "retro.earlyadopter.monthly" }?.let {
                        onAction = { onLaunchBillingFlow(it, purchaseToken) }
                        actionLabel = "Switch to Monthly"
                    }
                }

                ShowOneSubscription_Google(
                    now,
                    "retro.earlyadopter.yearly",
                    subscriptionsSummary.googleYearlyEvenIfCancelling,
                    onManageSub,
                    onAction,
                    actionLabel,
                    actionIsCancel
                )
            }

            if (subscriptionsSummary.amazonSub != null)
            {
                pEmitSpacerIfNeeded()
                ShowOneSubscription_Amazon(
                    now,
                    subscriptionsSummary.amazonSub!!.sku,
                    subscriptionsSummary.amazonSub!!,
                    onManageSub
                )
            }

            // The trailing spacer keeps the last entry clear of the bottom fading edge.
            Spacer(Modifier.height(kThick()))
        }
    }
}
