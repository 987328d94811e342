package com.lorririo.retro

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.times
import com.lorririo.retro.argonui.LocalLayoutInfo
import com.lorririo.retro.theming.KColor_ArgonBlue

/**
 * Renders one Amazon card. Only the two subscribed states and CancellingNotRestorable are handled;
 * any other state shows placeholder text.
 */
@Composable
private fun ShowOneSubscription_Amazon(
    now: Long,
    subscriptionId: String,
    sub: SubscriptionStateWithTime,
    onManageSub: ((String)->Unit)?) {
    // This log line runs on every composition of the card, not once per subscription.
    Log.d("Fragment_Subscription", "Displaying Amazon subscription info for $subscriptionId")

    // The click lambda is remembered per handler and id, so its identity stays stable across
    // recompositions; with no handler, mainClick is null.
    val mainClick = if (onManageSub==null) null else remember(onManageSub, subscriptionId) {{ onManageSub(subscriptionId) }}
    val buttonBorderThickness = LocalLayoutInfo.current.buttonBorderThickness()
    val roundedRadius = LocalLayoutInfo.current.roundedRadius()

    // The card is three times as wide as it is tall. Padding scales with the border thickness: a
    // thickness of 2.dp gives 8.dp vertical and 12.dp horizontal padding.
    Box(modifier = Modifier
        .aspectRatio(3f)
        .background(KColor_ArgonBlue, RoundedCornerShape(roundedRadius))
        .padding(vertical = 4 * buttonBorderThickness, horizontal = 6 * buttonBorderThickness)) {
        // Unrecognised ids fall back to a generic label rather than failing.
        val cardText = when(subscriptionId) {
            "com.lorririo.retro.subscription.earlyadopter.monthly" -> "Amazon Monthly"
            "com.lorririo.retro.subscription.earlyadopter.yearly" -> "Amazon Yearly"
            else -> "Unknown subscription type"
        }
        when (sub.subscriptionState) {
            // Both states read the same because this detail shows no date, so expiryTimeMillis is
            // not read.
            SubscriptionState.Subscribed, SubscriptionState.ProbablySubscribed -> ShowOneSubscription(
                modifier = Modifier,
                mainClick = mainClick,
                mainLabel = "Manage",
                mainIsProblem = false,
                title = cardText,
                detail = "Will automatically renew."
            )
            // Only changeClick is set to null here; mainClick stays as built above.
            SubscriptionState.CancellingNotRestorable -> ShowOneSubscription(
                modifier = Modifier,
                mainClick = mainClick,
                mainLabel = "View",
                mainIsProblem = false,
                changeClick = null,
                title = cardText,
                detail = "The subscription is cancelled and will end ${millisAsUserVisibleDate(sub.expiryTimeMillis!!, now)}"
            )
            else -> Text_Body("Shouldn't happen")
        }
    }
}

/**
 * Renders one Google Play card. changeClick, changeLabel and changeIsProblem are forwarded in
 * every handled state except CancellingNotRestorable.
 */
@Composable
private fun ShowOneSubscription_Google(now: Long,
                                       subscriptionId: String,
                                       sub: SubscriptionStateWithTime,
                                       onManageSub: ((String)->Unit)?,
                                       changeClick: (() -> Unit)?,
                                       changeLabel: String?,
                                       changeIsProblem: Boolean = false) {

    // Opens the Play Store subscription page, narrowed to this subscription when its id is known
    val mainClick = if (onManageSub==null) null else remember(subscriptionId, onManageSub) { { ->
        if (subscriptionId != null)
            // For example, id "retro.earlyadopter.yearly" yields
            // "...subscriptions?sku=retro.earlyadopter.yearly&package=com.lorririo.retro".
            onManageSub("https://play.google.com/store/account/subscriptions?sku=%s&package=%s".format(subscriptionId, "com.lorririo.retro"))
        else
            onManageSub("https://play.google.com/store/account/subscriptions")
    } }
    val buttonBorderThickness = LocalLayoutInfo.current.buttonBorderThickness()
    val roundedRadius = LocalLayoutInfo.current.roundedRadius()

    Box(modifier = Modifier
        .aspectRatio(3f)
        .background(KColor_ArgonBlue, RoundedCornerShape(roundedRadius))
        .padding(vertical = 4 * buttonBorderThickness, horizontal = 6 * buttonBorderThickness)) {
        val cardText = when(subscriptionId) {
            "com.lorririo.retro.subscription.earlyadopter.monthly" -> "Amazon Monthly"
            "com.lorririo.retro.subscription.earlyadopter.yearly" -> "Amazon Yearly"
            "retro.earlyadopter.monthly" -> "Google Play Monthly"
            "retro.earlyadopter.yearly" -> "Google Play Yearly"
            else -> "Unknown subscription type"
        }
        // Every branch that formats a date uses !!, so the matching timestamp must be present for
        // that state.
        when (sub.subscriptionState) {
            SubscriptionState.Subscribed, SubscriptionState.ProbablySubscribed -> ShowOneSubscription(
                modifier = Modifier,
                mainClick = mainClick,
                mainLabel = "Manage",
                mainIsProblem = false,
                changeClick = changeClick,
                changeLabel = changeLabel,
                changeIsProblem = changeIsProblem,
                title = cardText,
                detail = "Will automatically renew ${millisAsUserVisibleDate(sub.expiryTimeMillis!!, now)}"
            )
            SubscriptionState.GracePeriod -> ShowOneSubscription(
                modifier = Modifier,
                mainClick = mainClick,
                mainLabel = "Fix",
                mainIsProblem = true,
                changeClick = changeClick,
                changeLabel = changeLabel,
                changeIsProblem = changeIsProblem,
                title = cardText,
                detail = "There is a billing problem. Access will be suspended ${millisAsUserVisibleDate(sub.expiryTimeMillis!!, now)}"
            )
            // OnHold reads no timestamp, so both times may be null in this state.
            SubscriptionState.OnHold -> ShowOneSubscription(
                modifier = Modifier,
                mainClick = mainClick,
                mainLabel = "Fix",
                mainIsProblem = true,
                changeClick = changeClick,
                changeLabel = changeLabel,
                changeIsProblem = changeIsProblem,
                title = cardText,
                detail = "There is a billing problem. Access is suspended"
            )
            // Pausing needs both expiryTimeMillis (when the pause starts) and autoResumeTimeMillis
            // to be non-null, or the !! throws.
            SubscriptionState.Pausing -> ShowOneSubscription(
                modifier = Modifier,
                mainClick = mainClick,
                mainLabel = "Resume",
                mainIsProblem = false,
                changeClick = changeClick,
                changeLabel = changeLabel,
                changeIsProblem = changeIsProblem,
                title = cardText,
                detail = "The subscription will pause ${millisAsUserVisibleDate(sub.expiryTimeMillis!!, now)}\nIt will automatically resume ${millisAsUserVisibleDate(sub.autoResumeTimeMillis!!, now)}"
            )
            // Paused reads only autoResumeTimeMillis; expiryTimeMillis may be null here.
            SubscriptionState.Paused -> ShowOneSubscription(
                modifier = Modifier,
                mainClick = mainClick,
                mainLabel = "Resume",
                mainIsProblem = false,
                changeClick = changeClick,
                changeLabel = changeLabel,
                changeIsProblem = changeIsProblem,
                title = cardText,
                detail = "The subscription is paused. It will automatically resume ${millisAsUserVisibleDate(sub.autoResumeTimeMillis!!, now)}"
            )
            SubscriptionState.Cancelling -> ShowOneSubscription(
                modifier = Modifier,
                mainClick = mainClick,
                mainLabel = "Restore",
                mainIsProblem = false,
                changeClick = changeClick,
                changeLabel = changeLabel,
                changeIsProblem = changeIsProblem,
                title = cardText,
                detail = "The subscription has been cancelled. It can be restored until ${millisAsUserVisibleDate(sub.expiryTimeMillis!!, now)}"
            )
            // The change action is always dropped here, even when the caller passes changeClick.
            SubscriptionState.CancellingNotRestorable -> ShowOneSubscription(
                modifier = Modifier,
                mainClick = mainClick,
                mainLabel = "View",
                mainIsProblem = false,
                changeClick = null,
                title = cardText,
                detail = "The subscription is cancelled and will end ${millisAsUserVisibleDate(sub.expiryTimeMillis!!, now)}"
            )
            else -> Text_Body("Shouldn't happen")
        }
    }
}
