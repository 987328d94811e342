package com.lorririo.retro

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.tooling.preview.Preview
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.amazon.device.iap.PurchasingService
import com.android.billingclient.api.SkuDetails
import com.lorririo.retro.amazon_iap.AmazonUserState
import com.lorririo.retro.amazon_iap.SubscriptionManager
import com.lorririo.retro.argonui.ArgonWrapper

/**
 * This fragment shows the retro subscriptions the user has, and lets the user subscribe, manage
 * or cancel them through google play or amazon.
 */

class Fragment_Subscription : Fragment() {
    // set in onCreateView
    lateinit var fViewModel: ViewModel_GoogleSub

    // used for amazon processing
    var subscriptionManager: SubscriptionManager? = null

    @SuppressLint("UnrememberedMutableState")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Scoped to the activity, so every fragment in that activity shares this ViewModel and it
        // outlives a recreated fragment view.
        fViewModel = ViewModelProvider(requireActivity()).get(ViewModel_GoogleSub::class.java)

        // Handlers left null are passed on as null, so the UI gets no action for that store; with
        // no store available all four stay null.
        var onSubscribeClick:((SkuDetails, String?) -> Unit)? = null
        var onAmazonSubscribeClicked:((String)->Unit)? = null
        var onWalledGardenClicked:((String)->Unit)? = null
        var onCancelSubClicked:((String, String)->Unit)? = null

        // Google Play is checked first, so when both stores are available only the Google handlers
        // are set and the Amazon branch never runs.
        if (StoreAvailability.sIsGooglePlayServicesAvailable()) {
            onSubscribeClick = { skuDetails, offerToken ->
                fViewModel.launchBillingFlow(requireActivity(), skuDetails, offerToken)

            }
            onWalledGardenClicked ={
                userSubsUrl ->
                // Fire Intent to view the url
                val intent=Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.parse(userSubsUrl))
                startActivity(intent)
            }
            // Cancelling is wired only for Google; under Amazon this stays null.
            onCancelSubClicked = {subsId, purchaseToken ->
                fViewModel.cancelSub(requireActivity(), subsId, purchaseToken)
            }
        } else if (StoreAvailability.sIsAmazonAvailable()) {
            // Stays null outside the Amazon branch, and the UI receives that null.
            subscriptionManager = SubscriptionManager.getInstance(false)
            onAmazonSubscribeClicked = { sku:String ->
                Log.d("Fragment_Subscription", "Starting subscription UI for $sku")
                PurchasingService.purchase(sku)
            }
            // The url argument is ignored here; the Amazon subscriptions page is always opened.
            onWalledGardenClicked = {
                // This URI goes to display a page that shows all of the users current subscriptions
                val walledGardenUrl = "https://amazon.com/gp/mas/your-account/myapps/yoursubscriptions/ref=mas_ya_subs"
                val aIntent = Intent(Intent.ACTION_VIEW, Uri.parse(walledGardenUrl))
                startActivity(aIntent)
            }
        }

        val composeView = ComposeView(requireContext()).apply {
            setContent {

                ArgonWrapper {

                    // Remembered only across recompositions; a new view from onCreateView starts
                    // again from a fresh Info_GoogleSub.
                    val infoGoogleSub = remember{
                        mutableStateOf(Info_GoogleSub())
                    }
                    val amazonUserState = remember{
                        mutableStateOf(AmazonUserState())
                    }

                    // Runs on every recomposition, handing the manager the current remembered
                    // AmazonUserState.
                    subscriptionManager?.apply{
                        setAmazonUserState(amazonUserState.value) // always update changes with the real SubscriptionManager
                    }

                    // Keyed on Unit, so collection starts once when this enters composition and is
                    // cancelled when it leaves; each emission replaces the state and recomposes.
                    LaunchedEffect(Unit) {
                        fViewModel.stateFlow.collect { value ->
                            infoGoogleSub.value = value
                        }
                    }

                    val subsLiveData = GameList.sGet().userSubs_LD
                    // Before the LiveData holds a value this is an empty map, so no user
                    // subscriptions are shown.
                    val sub_map = subsLiveData.observeAsState().value ?: emptyMap()

                    Show_SubscriptionStuff(
                        sub_map, infoGoogleSub.value,
                            onSubscriptSelected = onSubscribeClick,
                        subscriptionManager,
                        onAmazonSubscribeClicked = onAmazonSubscribeClicked,
                        onWalledGardenClicked = onWalledGardenClicked,
                        onCancelSub = onCancelSubClicked,
                            )
                }
            }
        }

        return composeView
    }

}


@Preview(showBackground = true)
@Composable
fun Helper_Preview_ShowSubscriptionStuff() {
    val subs_map = LinkedHashMap<String, SubscriptionStateWithTime>()
    ArgonWrapper {
        // Preview uses no-op handlers and no SubscriptionManager, so no store is contacted.
        Show_SubscriptionStuff(subs_map, Info_GoogleSub(), { skuDetails, offerToken -> }, null, {}, {}, null)
    }
}

// shows the subscription purchase ui for the user's subscriptions and the google sub info
@Composable
fun Show_SubscriptionStuff(
    subsMap:Map<String, SubscriptionStateWithTime>,
    info_googlesub: Info_GoogleSub,
    onSubscriptSelected: ((SkuDetails, String?) -> Unit)? = null,
    subscriptionManager: SubscriptionManager?,
    onAmazonSubscribeClicked:((String)->Unit)? = null,
    onWalledGardenClicked:((String)->Unit)? = null,
    onCancelSub: ((String, String)->Unit)? = null,
) {

    BuySubs(
        // id -> SkuDetails
        subDetails = info_googlesub.skuDetails,
        // id -> ProductDetails
        productDetails = info_googlesub.productDetails,
        subsMap,
        onSubscriptSelected,
        subscriptionManager,
        onAmazonSubscribeClicked,
        onWalledGardenClicked,
        onCancelSub
    )
}
