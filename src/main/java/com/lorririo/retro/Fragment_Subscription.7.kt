package com.lorririo.retro

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import com.lorririo.retro.amazon_iap.SubscriptionManager
import com.lorririo.retro.argonui.kThick
import com.lorririo.retro.argonui.kThin
import com.lorririo.retro.argonui.withArgonGradient
import com.lorririo.retro.argonui.withArgonGradientBottom
import com.lorririo.retro.argonui.withArgonGradientRight
import kotlinx.coroutines.delay

@Composable
private fun Show_SubscriptionStuff (
    userSubs: Map<String, Any>?,
    info_GoogleSub: Info_GoogleSub = Info_GoogleSub(),
    onLaunchBillingFlow: (suspend (String) -> Unit)? = null,
    subscriptionManager: SubscriptionManager? = null,
    onStartAmazonPurchaseFlow: ((Boolean) -> Unit)? = null,
    onManageSub: ((Boolean) -> Unit)? = null,
    onCancelSub: (suspend (String) -> Unit)? = null
){
    // Refreshed every 10 seconds so the subscription states are re-evaluated against the current time
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, so recomposition never restarts the loop. It ends only when this composable
    // leaves composition and the coroutine is cancelled at the delay.
    LaunchedEffect(Unit) { while (true){now = System.currentTimeMillis(); delay(10_000L)} }

    Box(modifier = Modifier.fillMaxSize()){

        // Recomputed on every recomposition, so each tick of now re-derives the states and the
        // summary from userSubs.
        val subStateCode: List<SubscriptionStateWithTime> = cookedSubscriptionStates(now, userSubs)
        val subscriptionsSummary = SubscriptionsSummary(now, subStateCode)

        // Binds the arguments that are the same in every layout, so each branch passes only the
        // order flag and a modifier; every call here passes true.
        val llShow_SubscribeOrSubscriptions: @Composable (humanOrder: Boolean, modifier: Modifier) -> Unit = { humanOrder: Boolean, modifier: Modifier ->
            Show_SubscribeOrSubscriptions( modifier,
                info_GoogleSub, onLaunchBillingFlow,
                subscriptionManager, onStartAmazonPurchaseFlow,
                onManageSub, onCancelSub, subscriptionsSummary,
                humanOrder)
        }

        // Previews have no system bars, so fixed insets stand in for them
        val paddingValues = if (LocalInspectionMode.current)
            PaddingValues(start = 0.dp, top = 63.dp, end = 53.dp, bottom = 0.dp)
        else WindowInsets.systemBars.asPaddingValues()
        val layoutDirection = LocalLayoutDirection.current
        // The top inset is left out because each layout reserves the top with its own Spacer
        // before the banner.
        val outerPaddingValues_bug_tablet = PaddingValues(
            start = paddingValues.calculateStartPadding(layoutDirection),
            end = paddingValues.calculateEndPadding(layoutDirection),
            bottom = paddingValues.calculateBottomPadding()
        )
        // The start inset is left out; this padding is only applied to the panel aligned to the
        // end side.
        val innerPaddingValues_book = PaddingValues(
            end = paddingValues.calculateEndPadding(layoutDirection),
            top = paddingValues.calculateTopPadding(),
            bottom = paddingValues.calculateBottomPadding()
        )
        val screenConfiguration = LocalScreenConfiguration.current

        // Branches on the enum's declaration order, so reordering DevicePosture entries changes
        // which layout each posture gets. Any ordinal not listed draws nothing but the empty Box.
        when (screenConfiguration.DevicePosture.ordinal) {
            // single screen, status text and subscribe options side by side
            0 -> {
                Column(
                    modifier = Modifier.withArgonGradient().fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Keeps at least kThick() above the banner even when the top inset is zero or
                    // smaller.
                    Spacer(modifier = Modifier.height(max(paddingValues.calculateTopPadding(), kThick())))
                    Show_Banner(subscriptionsSummary.hasAnyLiveSubscription())
                    // Weight 1 gives this box the height left between the banner and the
                    // keep-early-adopter row.
                    Box(modifier = Modifier.padding(outerPaddingValues_bug_tablet).weight(1f)) {
                        // The Play Store UI check comes before pending operations, so its status
                        // wins when both hold.
                        if (info_GoogleSub.PresentingUI) {
                            Spacer(modifier = Modifier.height(kThick()))
                            Show_StatusText("Waiting for Google Play Store")
                        } else if (info_GoogleSub.PendingPurchaseOperations != 0) {
                            Spacer(modifier = Modifier.height(kThick()))
                            Show_ProcessingGoogleSubscriptionChanges()
                        } else {
                            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Box(modifier = Modifier.weight(0.5f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                                    Show_LeftText(Modifier.fillMaxWidth(0.95f), subscriptionsSummary, true)
                                }
                                Box(modifier = Modifier.weight(0.5f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                                    llShow_SubscribeOrSubscriptions(true, Modifier.fillMaxWidth(0.9f))
                                }
                            }
                        }
                    }
                    // In this layout the keep-early-adopter row sits outside the status branches
                    // and shows whatever the Google state is.
                    if (subscriptionsSummary.showKeepEarlyAdopter()) {
                        // Capped at kThick() here, against twice that in the stacked layout.
                        Show_KeepEarlyAdopter(Modifier.fillMaxWidth(0.8f).requiredHeightIn(max = kThick()), true)
                        Spacer(modifier = Modifier.height(kThin()))
                    }
                }
            }
            // single screen, everything stacked vertically
            1 -> {
                Column(
                    modifier = Modifier.withArgonGradient().fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(modifier = Modifier.height(max(paddingValues.calculateTopPadding(), kThick())))
                    Show_Banner(subscriptionsSummary.hasAnyLiveSubscription())
                    Column(
                        modifier = Modifier.padding(outerPaddingValues_bug_tablet),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Spacer(modifier = Modifier.height(kThick()))
                        if (info_GoogleSub.PresentingUI) {
                            Show_StatusText("Waiting for Google Play Store")
                        } else if (info_GoogleSub.PendingPurchaseOperations != 0) {
                            Show_ProcessingGoogleSubscriptionChanges()
                        } else {
                            // The two weights split the height left in this column 4:6 between the
                            // text and the subscription options.
                            Show_LeftText(Modifier.weight(0.4f).fillMaxWidth(0.95f), subscriptionsSummary, false)
                            llShow_SubscribeOrSubscriptions(true, Modifier.weight(0.6f).fillMaxWidth(0.8f))
                            if (subscriptionsSummary.showKeepEarlyAdopter()) {
                                Spacer(modifier = Modifier.height(kThin()))
                                Show_KeepEarlyAdopter(Modifier.fillMaxWidth(0.8f).requiredHeightIn(max = kThick() * 2f), false)
                                Spacer(modifier = Modifier.height(kThin()))
                            }
                        }
                    }
                }
            }
            // two panels, one above the other
            2, 3 -> {
                // Laptop gets a 0.9 width fraction and a kThick() height cap below. The other
                // posture here gets 0.8 and twice kThick().
                val isLaptop = screenConfiguration.DevicePosture == DevicePosture.Laptop
                // requiredSize ignores the Box's constraints, so both panels are always PanelWidth
                // by PanelHeight and are placed by alignment alone.
                Column(
                    modifier = Modifier.withArgonGradient()
                        .requiredSize(screenConfiguration.PanelWidth, screenConfiguration.PanelHeight)
                        .align(Alignment.TopCenter),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(modifier = Modifier.height(max(paddingValues.calculateTopPadding(), kThick())))
                    Show_Banner(subscriptionsSummary.hasAnyLiveSubscription())
                    Spacer(modifier = Modifier.height(kThick()))
                    if (info_GoogleSub.PresentingUI) {
                        Show_StatusText("Waiting for Google Play Store")
                    } else if (info_GoogleSub.PendingPurchaseOperations != 0) {
                        Show_ProcessingGoogleSubscriptionChanges()
                    } else {
                        Show_LeftText(Modifier.fillMaxWidth(0.8f).weight(1f), subscriptionsSummary, isLaptop)
                        Spacer(modifier = Modifier.height(kThick()))
                    }
                }
                // Padding comes after requiredSize, so it insets the content inside the fixed-size
                // panel rather than shrinking the panel.
                Column(
                    modifier = Modifier.withArgonGradientBottom()
                        .requiredSize(screenConfiguration.PanelWidth, screenConfiguration.PanelHeight)
                        .align(Alignment.BottomCenter)
                        .padding(outerPaddingValues_bug_tablet),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // This panel stays empty while the Play Store UI is up or operations are
                    // pending. The status shows only in the top panel.
                    if (!info_GoogleSub.PresentingUI && info_GoogleSub.PendingPurchaseOperations == 0) {
                        val widthFraction = if (isLaptop) 0.9f else 0.8f
                        val keepEarlyAdopterHeight = if (isLaptop) kThick() * 1f else kThick() * 2f
                        llShow_SubscribeOrSubscriptions(true, Modifier.fillMaxWidth(widthFraction).weight(1f))
                        if (subscriptionsSummary.showKeepEarlyAdopter()) {
                            Show_KeepEarlyAdopter(Modifier.fillMaxWidth(widthFraction).requiredHeightIn(max = keepEarlyAdopterHeight), isLaptop)
                            Spacer(modifier = Modifier.height(kThin()))
                        }
                    }
                }
            }
            // two panels, side by side
            4, 5 -> {
                // BookSquat gets the wider 0.9 fraction and the kThick() height cap. The other
                // posture here gets 0.8 and twice kThick().
                val isBookSquat = screenConfiguration.DevicePosture == DevicePosture.BookSquat
                Column(
                    modifier = Modifier.withArgonGradient()
                        .requiredSize(screenConfiguration.PanelWidth, screenConfiguration.PanelHeight)
                        .align(Alignment.TopStart),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(modifier = Modifier.height(max(paddingValues.calculateTopPadding(), kThick())))
                    Show_Banner(subscriptionsSummary.hasAnyLiveSubscription())
                    // Fills the rest of the panel below the banner so the text is centred in that
                    // space.
                    Box(modifier = Modifier.fillMaxHeight(), contentAlignment = Alignment.Center) {
                        if (info_GoogleSub.PresentingUI) {
                            Show_StatusText("Waiting for Google Play Store")
                        } else if (info_GoogleSub.PendingPurchaseOperations != 0) {
                            Show_ProcessingGoogleSubscriptionChanges()
                        } else {
                            Show_LeftText(Modifier.fillMaxWidth(0.95f), subscriptionsSummary, isBookSquat)
                        }
                    }
                }
                Column(
                    modifier = Modifier.withArgonGradientRight()
                        .requiredSize(screenConfiguration.PanelWidth, screenConfiguration.PanelHeight)
                        .align(Alignment.CenterEnd)
                        .padding(innerPaddingValues_book),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Same rule as the stacked panels: options appear only when no Google
                    // operation is in progress.
                    if (!info_GoogleSub.PresentingUI && info_GoogleSub.PendingPurchaseOperations == 0) {
                        val widthFraction = if (isBookSquat) 0.9f else 0.8f
                        val keepEarlyAdopterHeight = if (isBookSquat) kThick() * 1f else kThick() * 2f
                        llShow_SubscribeOrSubscriptions(true, Modifier.fillMaxWidth(widthFraction).weight(1f))
                        if (subscriptionsSummary.showKeepEarlyAdopter()) {
                            Show_KeepEarlyAdopter(Modifier.fillMaxWidth(widthFraction).requiredHeightIn(max = keepEarlyAdopterHeight), isBookSquat)
                            Spacer(modifier = Modifier.height(kThin()))
                        }
                    }
                }
            }
            else -> {}
        }
    }
}
