package com.lorririo.retro

import android.util.Log

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em

import com.android.billingclient.api.SkuDetails
import com.lorririo.retro.argonui.ArgonWrapper

// Dates are in Ms since epoch
// Fields come from
// https://developers.google.com/android-publisher/api-ref/rest/v3/purchases.subscriptions/get


//The subscription page
//------------------------------------------------------------------------------------------

data class SubscriptionStateWithTime (
    val state: SubscriptionProblem,
    val expiryTimeMillis: Long?
)


@Composable
private fun ShowOneSubscription_Simple(lineA: String, lineB: String) {
    /**
     * IntrinsicSize.Max sizes each line to its widest natural width rather than to the available
     * width.
     */
    Text(lineA,
        modifier = Modifier
            .padding(top = 15.dp)
            .width(IntrinsicSize.Max)
    )
    Text(lineB,
        modifier = Modifier
            .width(IntrinsicSize.Max)
    )

}

@Composable
private fun ShowOneSubscription_Comp(now: Long, sub: SubscriptionStateWithTime, hasAnyNonComp: Boolean) {
    // A null expiry is shown as a complementary subscription that doesn't expire.
    val expires = sub.expiryTimeMillis
    if (expires == null) {
        ShowOneSubscription_Simple(
            "Complementary subscription",
            "Doesn't expire")
    } else {
        ShowOneSubscription_Simple(
            "Complementary",
            "Will expire ${millisAsUserVisibleDate(expires, now)}")
    }
}

@Composable
private fun ShowOneSubscription_Expired(now: Long, sub: SubscriptionStateWithTime) {
    val expires = sub.expiryTimeMillis
    // With no expiry time an expired state can't be dated, so placeholder text is shown. Otherwise
    // the one-year threshold below is 60*60*24*365*1000 = 31,536,000,000 ms, or 365 days. The L
    // suffix keeps the product in Long, because it exceeds the Int range.
    if (expires == null)
        ShowOneSubscription_Simple("Expired expiring?", "Supposed to be Expired")
    else {
        // within one year counts as recently expired
        val expiredText = if (now - expires < 60L*60*24*365*1000) "Expired" else "Expired a while ago"
        ShowOneSubscription_Simple(expiredText, "You expired on ${millisAsUserVisibleDate(expires, now)}")
    }
}

@Composable
private fun ShowOneSubscription_Early(now: Long, sub: SubscriptionStateWithTime, icon: Painter?) {
    val lineA = when (sub.state) {
        is SubscriptionProblem.Early -> "Thank you for being a\nLorriRio Early Adopter"
        is SubscriptionProblem.IapError -> "Error getting IAP validity data"
        is SubscriptionProblem.Iap -> "Error getting IAP data"
        is SubscriptionProblem.VerifyNeedsNetwork -> "We'll verify your subscription when you have an Internet connection"
        is SubscriptionProblem.VerifyNotDone -> "Your subscription will be verified within the next 24 hours"
        is SubscriptionProblem.Comp -> "Complementary subscription"
        is SubscriptionProblem.Expired -> "Expired a while ago"
        is SubscriptionProblem.Expired.IapValidityLapsed -> "Subscription validity data is out of date"
        is SubscriptionProblem.Expired.DateLapsed -> "Your subscription has lapsed"
        is SubscriptionProblem.Local -> "Local subscription data expired"
        is SubscriptionProblem.Whitelist -> "Thank you for using the client whitelist method to subscribe"
    }

    // A null expiry shows "Doesn't Expire" instead of a date.
    val expiry = sub.expiryTimeMillis //could be null
    val expires = if (expiry==null) "Doesn't Expire" else "Expires ${millisAsUserVisibleDate(expiry, now)}"
    val timeTest = sub.expiryTimeMillis ?: 0L
    assert(BuildConfig.DEBUG) {
        if (sub.state is SubscriptionProblem.Early)
            assert(timeTest > now) {
            "${timeTest.asISODate} > ${now.asISODate}!"
            }
        true
    }


    Row(
        verticalAlignment = Alignment.CenterVertically)
    {
        // The icon is optional; without it the row holds only the text column.
        if (icon != null)
            Image(icon,
                "Subscription Icon",
                modifier = Modifier.size(50.dp)
            )
        Column(
            verticalArrangement = Arrangement.Center
        ) {
            Text(lineA, modifier = Modifier
                .padding(bottom = 2.dp),
                fontSize = 1.em)
            Text(expires, modifier = Modifier
                .padding(top = 2.dp),
                fontSize = 0.8.em)
        }
    }
}

@Composable
private fun ShowOneSubscription_Google(now: Long, sub: SubscriptionStateWithTime, di: Info_GoogleSub.DataOnSale?, hasEarlyAdopter: Boolean) {
    val expires = sub.expiryTimeMillis
    // The Expired branch requires a non-null expiryTimeMillis; a null there throws
    // NullPointerException from the !! operator.
    val display: String = when (sub.state) {
        is SubscriptionProblem.Early -> "LorriRio Early Adopter"
        is SubscriptionProblem.Comp -> "Complementary Subscription"
        is SubscriptionProblem.IapError -> "Error getting IAP data"
        is SubscriptionProblem.Iap -> "Error getting IAP data"
        is SubscriptionProblem.Escrow -> "Error getting IAP data"
        is SubscriptionProblem.Whitelist -> "Thank you for using the client whitelist method to subscribe"
        is SubscriptionProblem.Local -> "Local subscription data expired"
        is SubscriptionProblem.VerifyNeedsNetwork -> "Your subscription will be verified\nwhen you have an Internet connection"
        is SubscriptionProblem.VerifyNotDone -> "We couldn't get information about your Google subscription"
        is SubscriptionProblem.Expired -> "Expired\n${millisAsUserVisibleDate(expires!!, now)}"
    }
    // Only Early passes its expiry time through. While issue_000112_expire_all is false,
    // doesntExpire is always false. willOverrideGoogle is set only for a comp subscription held
    // alongside an early adopter one.
    ShowSubscriptionStuff(SubscriptionIcons.Google, display, di,
        expiration = if (sub.state is SubscriptionProblem.Early) sub.expiryTimeMillis else null,
        doesntExpire = issue_000112_expire_all && sub.state is SubscriptionProblem.Early && sub.expiryTimeMillis == null,
        timeWhenChecked = now,
        willOverrideGoogle = sub.state is SubscriptionProblem.Comp && hasEarlyAdopter,
    )
}

@Composable
private fun ShowOneSubscription_Mailin(now: Long, sub: SubscriptionStateWithTime, modifier: Modifier, isLargeScreen: Boolean,
    onManageClick: ((String) -> Unit)?) {
    val expires = sub.expiryTimeMillis
    // Expired must carry an expiry time, or the !! below throws. VerifyNeedsNetwork and Mailin
    // produce null text, and any state not listed shows its class name as an error.
    val display: String? = when (sub.state) {
        is SubscriptionProblem.Local -> "Local subscription data expired"
        is SubscriptionProblem.VerifyNeedsNetwork -> null
        is SubscriptionProblem.Expired -> "Expired\n${millisAsUserVisibleDate(expires!!, now)}"
        is SubscriptionProblem.Mailin -> null
        else -> "Error: Unexpected MailIn state ${sub.state.javaClass}"
    }
    // The manage entry is built only when onManageClick is given, with 4 on large screens and 3
    // otherwise.
    ShowSubscriptionStuff(SubscriptionIcons.MailIn,
        display,
        if (onManageClick == null) null
        else Info_MailIn(modifier, if (isLargeScreen) 4 else 3, "renew via email", onManageClick),
        expiration = expires
    )
}

//==============================================

@Composable
fun zzzz(modifier: Modifier) {
    modifier
        .fillMaxWidth()
        .aspectRatio(3.5f)
    Modifier
        .padding(bottom = 2.dp)
        .width(IntrinsicSize.Max)
    Text("Local subscription data expired",
        modifier = Modifier.padding(top = 8.dp))
    Text("Expired On",
        modifier = Modifier.padding(top = 8.dp)
            .width(IntrinsicSize.Max))
}

@Composable
private fun Show_KeepEarlyAdopter(modifier: Modifier = Modifier, isWide: Boolean = false) {
    // wide layouts fit the message on one line, narrow ones on two
    if (isWide) {
        AutoSizeText(modifier, 1, true,
            style = TextStyle(textAlign = TextAlign.Center),
            text = "Keep your early adopter pricing for as long as you keep your subscription!")
    } else {
        AutoSizeText(modifier, 2, true,
            style = TextStyle(textAlign = TextAlign.Center),
            text = "Keep your early adopter pricing for as\n long as you keep your subscription!")
    }
}

@Composable
private fun Preview_rounded() {
    // Both the wide and narrow layouts are drawn so they can be compared in one preview.
    Show_KeepEarlyAdopter(jModifier, true)
    Show_KeepEarlyAdopter(jModifier, false)
}


/**
 * This flag gates doesntExpire in ShowOneSubscription_Google; while it is false, an Early
 * subscription with no expiry is not marked as non-expiring.
 */
private const val issue_000112_expire_all = false


//Preview
//------------------------------------------------------------------------------------------

@Composable
private fun Helper_Preview_ShowSubscriptionStuff(eFakeFoldParallelTo: FakeFold) {
    emptyMap<String, Any>()
    // Preview expiries are one hour ahead (1000*60*60 = 3,600,000 ms), or ten hours for the yearly
    // plan (36,000,000 ms). Both fit in Int before being added to the Long clock value.
    val userSubs = mapOf<String, Any>(
        // An early adopter
        "retro.earlyadopter.monthly" to mapOf(
            "nType" to 2L,
            "purchaseToken" to "aMonthlyToken",
            "sub" to mapOf("expiryTimeMillis" to (System.currentTimeMillis()+1000*60*60))
        ),
        // a comp subscription
        "comp" to mapOf(
            "expiryTimeMillis" to (System.currentTimeMillis()+1000*60*60)
        ),
        "com.lorririo.retro.subscription.earlyadopter.monthly" to mapOf(
            "expiryTimeMillis" to (System.currentTimeMillis()+1000*60*60)
        ),
        "com.lorririo.retro.subscription.earlyadopter.yearly" to mapOf(
                "expiryTimeMillis" to (System.currentTimeMillis()+1000*60*60)
        ),
        // An early adopter with yearly subscription
        "retro.earlyadopter.yearly" to mapOf(
                "nType" to 2L,
                "purchaseToken" to "aYearlyToken",
                "sub" to mapOf("expiryTimeMillis" to (System.currentTimeMillis()+1000*60*60*10))
            )
    )
    val fakeList: List<SkuDetails> = listOf(
            SkuDetails("""{"type":"monthly","price":"${'$'}4.99","productId":"retro.earlyadopter.monthly"}"""),
            SkuDetails("""{"type":"yearly","price":"${'$'}49.99","productId":"retro.earlyadopter.yearly"}"""),
        )
    // Preview callbacks only log their arguments, so manage and cancel actions have no effect
    // here.
    fun onManageSub(url: String) {
        Log.v("Fragment_Subscription", "url: `$url`")
    }
    fun onCancelSub(productConstant: String, purchaseToken: String) {
        Log.v("Fragment_Subscription", "sku: `$productConstant`, purchaseToken: `$purchaseToken`")
    }
    ArgonWrapper(eFakeFoldParallelTo) {
        Show_SubscriptionStuff(
            userSubs,
            Info_GoogleSub(availablePlans = fakeList),
            {},
            onManageSub = ::onManageSub,
            onCancelSub = ::onCancelSub)
    }
}

/**
 * Each preview uses a different size and FakeFold setting so the layout is checked against short,
 * long and very short windows.
 */
@Preview(name="01-Short W", widthDp=300,heightDp=200, showBackground=true) @Composable
private fun Preview_ShowSubscriptionStuff() {
    Helper_Preview_ShowSubscriptionStuff(FakeFold.None)
}

@Preview(name="02-Long W", widthDp=500,heightDp=400, showBackground=true) @Composable
private fun Preview_ShowSubscriptionStuff_Long() {
    Helper_Preview_ShowSubscriptionStuff(FakeFold.Long)
}

@Preview(name="03-Very Short W", widthDp=350,heightDp=100, showBackground=true) @Composable
private fun Preview_ShowSubscriptionStuff_Short() {
    Helper_Preview_ShowSubscriptionStuff(FakeFold.Short)
}

/**
 * This when has no else, so it must cover every Expired subtype; adding one without a branch here
 * fails to compile.
 */
val SubscriptionProblem.Expired.description: String
    get() = when(this) {
        is SubscriptionProblem.Expired.IapValidityLapsed -> "Subscription validity data is out of date"
        is SubscriptionProblem.Expired.DateLapsed -> "Your subscription has lapsed"
    }
