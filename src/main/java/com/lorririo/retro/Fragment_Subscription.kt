/*
 * Renders the subscription screen in Compose, hosted by a fragment. onCreateView picks
 * store-specific callbacks, trying Google Play first and then Amazon, and returns a ComposeView.
 * That view collects the view model's Info_GoogleSub flow, observes the user's subscription map,
 * and passes both to BuySubs with the callbacks. BuySubs turns the map and a ticking clock into a
 * SubscriptionsSummary and chooses a layout from the device posture; each layout has a banner,
 * explanatory text and a scrollable column from Show_SubscribeOrSubscriptions. That column shows
 * subscribe panels when nothing is live, or one card per held subscription with manage, cancel or
 * switch buttons. A callback left null removes the button that would use it.
 */
package com.lorririo.retro

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.times
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.amazon.device.iap.PurchasingService
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails
import com.lorririo.retro.amazon_iap.AmazonUserState
import com.lorririo.retro.amazon_iap.SubscriptionManager
import com.lorririo.retro.argonui.ArgonWrapper
import com.lorririo.retro.argonui.Button_RoundCorners
import com.lorririo.retro.argonui.DevicePosture
import com.lorririo.retro.argonui.LocalLayoutInfo
import com.lorririo.retro.argonui.LocalScreenConfiguration
import com.lorririo.retro.argonui.kBannerHeight
import com.lorririo.retro.argonui.kTextStyle
import com.lorririo.retro.argonui.kThick
import com.lorririo.retro.argonui.kThin
import com.lorririo.retro.argonui.kUnits
import com.lorririo.retro.argonui.withArgonGradient
import com.lorririo.retro.argonui.withArgonGradientBottom
import com.lorririo.retro.argonui.withArgonGradientRight
import com.lorririo.retro.theming.Gray888
import com.lorririo.retro.theming.kColor_ArgonBlue
import com.lorririo.retro.theming.kColor_White
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.delay

/**
 * This fragment shows the retro subscriptions the user has, and lets the user subscribe, manage
 * or cancel them through google play or amazon.
 */

class Fragment_Subscription : Fragment() {
    // set in onCreateView
    lateinit var fViewModel: ViewModel_GoogleSub

    // used for amazon processing
    var subscriptionManager: SubscriptionManager? = null

    /**
     * Order matters here: the view model is resolved first, then the callbacks for whichever store
     * is available, and only then is the ComposeView built, whose content captures both. Every
     * consumer checks its callback for null before drawing the button or panel that would call it,
     * so any callback left unset simply hides that action.
     */
    @SuppressLint("UnrememberedMutableState")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The view model is scoped to the activity, so it outlives this fragment's view and is the
        // same instance for anything else in that activity asking for ViewModel_GoogleSub. It must
        // be assigned before setContent runs, because the content collects fViewModel.stateFlow.
        fViewModel = ViewModelProvider(requireActivity()).get(ViewModel_GoogleSub::class.java)

        // All four callbacks start as null and only the branch for the detected store fills some
        // of them in. With neither store present, none is set, and Show_SubscribeOrSubscriptions
        // falls through to its no-store message.
        var onSubscribeClick:((SkuDetails, String?) -> Unit)? = null
        var onAmazonSubscribeClicked:((String)->Unit)? = null
        var onWalledGardenClicked:((String)->Unit)? = null
        var onCancelSubClicked:((String, String)->Unit)? = null

        // Google Play is tested first, so a device reporting both stores takes only the Google
        // path. subscriptionManager is then left null, and the content's setAmazonUserState step
        // is skipped.
        if (StoreAvailability.sIsGooglePlayServicesAvailable()) {
            // The second argument is null for a fresh subscription. When switching period,
            // Show_SubscribeOrSubscriptions passes the current subscription's purchase token in
            // this position.
            onSubscribeClick = { skuDetails, offerToken ->
                fViewModel.launchBillingFlow(requireActivity(), skuDetails, offerToken)

            }
            // The argument is the URL built by ShowOneSubscription_Google, and it is opened with
            // ACTION_VIEW. If no installed app can handle it, startActivity throws
            // ActivityNotFoundException.
            onWalledGardenClicked ={
                userSubsUrl ->
                // Fire Intent to view the url
                val intent=Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.parse(userSubsUrl))
                startActivity(intent)
            }
            // Receives a product id and that subscription's purchase token.
            // Show_SubscribeOrSubscriptions only builds a Cancel action when the summary reports
            // more than one uncancelled subscription and a token exists.
            onCancelSubClicked = {subsId, purchaseToken ->
                fViewModel.cancelSub(requireActivity(), subsId, purchaseToken)
            }
        } else if (StoreAvailability.sIsAmazonAvailable()) {
            // Only this branch creates a manager. Show_SubscribeOrSubscriptions dereferences it
            // with !! on the Amazon path and reads its subscriptionSKUs to build one subscribe
            // panel per entry.
            subscriptionManager = SubscriptionManager.getInstance(false)
            // PurchasingService.purchase only starts the Amazon purchase UI and returns at once.
            // The outcome is delivered asynchronously through the Amazon IAP listener, not through
            // this lambda.
            onAmazonSubscribeClicked = { sku:String ->
                Log.d("Fragment_Subscription", "Starting subscription UI for $sku")
                PurchasingService.purchase(sku)
            }
            // The subscription id passed to this lambda is ignored; every Amazon card opens the
            // same account page. onCancelSubClicked stays null on this path, and the Amazon card
            // has no parameter for a change or cancel action anyway.
            onWalledGardenClicked = {
                // This URI goes to display a page that shows all of the users current subscriptions
                val walledGardenUrl = "https://amazon.com/gp/mas/your-account/myapps/yoursubscriptions/ref=mas_ya_subs"
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(walledGardenUrl)))
            }
        }

        // requireContext() throws if the fragment is not attached, so this relies on onCreateView
        // being called while attached.
        return ComposeView(requireContext()).apply {
            setContent {

                ArgonWrapper {

                    // Holds a default Info_GoogleSub until the view model's flow emits. After that
                    // it holds the latest emitted value, and reading it below ties recomposition
                    // to each emission.
                    val infoGoogleSub = remember{
                        mutableStateOf(Info_GoogleSub())
                    }
                    // No line in this content reassigns the held value. The object itself is
                    // handed to the SubscriptionManager just below.
                    val amazonUserState = remember{
                        mutableStateOf(AmazonUserState())
                    }

                    // This runs on every recomposition, not only the first. On the Google path
                    // subscriptionManager is null and the call is skipped.
                    subscriptionManager?.apply{
                        setAmazonUserState(amazonUserState.value) // always update changes with the real SubscriptionManager
                    }

                    // Keyed on Unit, so collection starts once when this content enters
                    // composition and is cancelled when it leaves. Each emission replaces
                    // infoGoogleSub.value, which recomposes everything that reads it.
                    LaunchedEffect(Unit) {
                        fViewModel.stateFlow.collect { value ->
                            infoGoogleSub.value = value
                        }
                    }

                    // observeAsState gives null until the LiveData holds a value. That null is
                    // replaced by an empty map, so the callee always receives a non-null map.
                    val sub_map = GameList.sGet().userSubs_LD.observeAsState().value ?: emptyMap()

                    // The callbacks keep their null-or-set state from onCreateView. Downstream,
                    // Show_SubscriptionStuff forwards them to BuySubs under different parameter
                    // names.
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
    }

}


/**
 * Previews the screen with an empty subscription map and a default Info_GoogleSub. In inspection
 * mode BuySubs uses fixed insets, and Show_SubscribeOrSubscriptions takes the Google branch
 * whether or not Play services exist.
 */
@Preview(showBackground = true)
@Composable
fun Helper_Preview_ShowSubscriptionStuff() {
    // The empty map is what BuySubs hands to cookedSubscriptionStates in the preview.
    val subs_map = LinkedHashMap<String, SubscriptionStateWithTime>()
    ArgonWrapper {
        Show_SubscriptionStuff(subs_map, Info_GoogleSub(), { skuDetails, offerToken -> }, null, {}, {}, null)
    }
}

// shows the subscription purchase ui for the user's subscriptions and the google sub info
@Composable
fun Show_SubscriptionStuff(
    subsMap:Map<String, Any>?,
    info_googlesub: Info_GoogleSub,
    onSubscriptSelected: ((SkuDetails, String?) -> Unit)? = null,
    subscriptionManager: SubscriptionManager?,
    onAmazonSubscribeClicked:((String)->Unit)? = null,
    onWalledGardenClicked:((String)->Unit)? = null,
    onCancelSub: ((String, String)->Unit)? = null,
) {

    // Arguments are forwarded in the same order. onSubscriptSelected arrives as
    // onLaunchBillingFlow, and onWalledGardenClicked arrives as onManageSub.
    BuySubs(
        subsMap,
        info_googlesub,
        onSubscriptSelected,
        subscriptionManager,
        onAmazonSubscribeClicked,
        onWalledGardenClicked,
        onCancelSub
    )
}


/**
 * Each recomposition rebuilds the subscription states and summary from the current clock. It then
 * draws one of four posture layouts. Every layout checks the same three cases in order: the Google
 * Play UI being shown, Google purchase operations pending, and normal content. In the two-panel
 * postures, the second panel stays empty unless the normal-content case applies.
 */
@Composable
private fun BuySubs (
    userSubs: Map<String, Any>?,
    info_GoogleSub: Info_GoogleSub = Info_GoogleSub(),
    onLaunchBillingFlow: ((SkuDetails, String?) -> Unit)? = null,
    subscriptionManager: SubscriptionManager? = null,
    onStartAmazonPurchaseFlow: ((String) -> Unit)? = null,
    onManageSub: ((String) -> Unit)? = null,
    onCancelSub: ((String, String) -> Unit)? = null
){
    // Refreshed every 10 seconds so the subscription states are re-evaluated against the current time
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // The loop is cancelled only when this composable leaves composition. Each assignment
    // recomposes BuySubs, which recomputes subStates and the summary, so a time-dependent state
    // change can take up to ten seconds to appear.
    LaunchedEffect(Unit) { while (true){now = System.currentTimeMillis(); delay(10_000L)} }

    Box(modifier = Modifier.fillMaxSize()){

        // Rebuilt on every recomposition from now and userSubs. SubscriptionsSummary then keeps at
        // most one comp entry, one Google monthly, one Google yearly and one Amazon entry, chosen
        // by sku with find, so later duplicates of a sku are ignored. For Amazon, monthly is
        // preferred over yearly.
        val subStates: List<SubscriptionStateWithTime> = cookedSubscriptionStates(now, userSubs)
        val subscriptionsSummary = SubscriptionsSummary(now, subStates)

        // Binds the arguments that are the same in every layout, so each branch passes only the
        // top spacer flag and a modifier; every call here passes true.
        val llShow_SubscribeOrSubscriptions: @Composable (includeTopSpacer: Boolean, modifier: Modifier) -> Unit = { includeTopSpacer: Boolean, modifier: Modifier ->
            Show_SubscribeOrSubscriptions( modifier,
                info_GoogleSub, onLaunchBillingFlow,
                subscriptionManager, onStartAmazonPurchaseFlow,
                onManageSub, onCancelSub, subscriptionsSummary,
                includeTopSpacer)
        }

        // Previews have no system bars, so fixed insets stand in for them
        val paddingValues = if (LocalInspectionMode.current)
            PaddingValues(start = 0.dp, top = 63.dp, end = 53.dp, bottom = 0.dp)
        else WindowInsets.systemBars.asPaddingValues()
        // Start and end insets swap sides in right-to-left layouts. Resolving them against the
        // current direction puts each inset on the physical edge where its bar actually is.
        val layoutDirection = LocalLayoutDirection.current
        // The top inset is left out because each layout begins with its own spacer of max(top
        // inset, kThick()).
        val outerPaddingValues = PaddingValues(
            start = paddingValues.calculateStartPadding(layoutDirection),
            end = paddingValues.calculateEndPadding(layoutDirection),
            bottom = paddingValues.calculateBottomPadding()
        )
        // Used only for the right-hand book panel, which sits against the end edge. It therefore
        // keeps end, top and bottom insets and drops the start inset.
        val innerPaddingValues_book = PaddingValues(
            end = paddingValues.calculateEndPadding(layoutDirection),
            top = paddingValues.calculateTopPadding(),
            bottom = paddingValues.calculateBottomPadding()
        )
        // Supplies the posture that picks the branch below, plus the panel sizes the two-panel
        // layouts force with requiredSize.
        val screenConfiguration = LocalScreenConfiguration.current

        when (screenConfiguration.DevicePosture) {
            // single screen, status text and subscribe options side by side
            DevicePosture.Wide -> {
                // A full-screen column holding the banner, a weighted content box, and the
                // early-adopter line pinned under that box.
                Column(
                    modifier = Modifier.withArgonGradient().fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Whichever is larger wins. For example, a 24.dp status bar with kThick() at
                    // 16.dp gives 24.dp, while a 0.dp inset gives 16.dp, so the banner never
                    // touches the top edge.
                    Spacer(modifier = Modifier.height(max(paddingValues.calculateTopPadding(), kThick())))
                    // The banner switches images on hasAnyLiveSubscription. That test also counts
                    // a Google subscription that is cancelling.
                    Show_Banner(subscriptionsSummary.hasAnyLiveSubscription())
                    // weight(1f) gives this box whatever height remains after the banner and the
                    // optional footer, which keeps the footer at the bottom.
                    Box(modifier = Modifier.padding(outerPaddingValues).weight(1f)) {
                        // PresentingUI is tested before pending operations, so when both hold,
                        // only the waiting text is shown.
                        if (info_GoogleSub.PresentingUI) {
                            Spacer(modifier = Modifier.height(kThick()))
                            Show_StatusText("Waiting for Google Play Store")
                        } else if (info_GoogleSub.PendingPurchaseOperations != 0) {
                            Spacer(modifier = Modifier.height(kThick()))
                            Show_ProcessingGoogleSubscriptionChanges()
                        } else {
                            // Two equal halves. The text uses 95% of the left half and the
                            // subscription list uses 90% of the right half.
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
                    // This sits outside the weighted box, so in this layout the line stays visible
                    // even while Google Play UI is up or operations are pending.
                    // showKeepEarlyAdopter needs a Google early-adopter entry, cancelling or not,
                    // and no comp entry.
                    if (subscriptionsSummary.showKeepEarlyAdopter()) {
                        // Height is capped at one kThick and the flag true selects the one-line
                        // wording.
                        Show_KeepEarlyAdopter(Modifier.fillMaxWidth(0.8f).requiredHeightIn(max = kThick()), true)
                        Spacer(modifier = Modifier.height(kThin()))
                    }
                }
            }
            // single screen, everything stacked vertically
            DevicePosture.Tall -> {
                // Everything is stacked in one column. The status cases and normal content share a
                // single padded inner column.
                Column(
                    modifier = Modifier.withArgonGradient().fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(modifier = Modifier.height(max(paddingValues.calculateTopPadding(), kThick())))
                    Show_Banner(subscriptionsSummary.hasAnyLiveSubscription())
                    // Only outer padding is applied here. The children's weights below split
                    // whatever height this column gets.
                    Column(
                        modifier = Modifier.padding(outerPaddingValues),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Spacer(modifier = Modifier.height(kThick()))
                        if (info_GoogleSub.PresentingUI) {
                            Show_StatusText("Waiting for Google Play Store")
                        } else if (info_GoogleSub.PendingPurchaseOperations != 0) {
                            Show_ProcessingGoogleSubscriptionChanges()
                        } else {
                            // Unweighted children are measured first, and the rest is split 40/60.
                            // For example, 500.dp left over gives the text 200.dp and the list
                            // 300.dp.
                            Show_LeftText(Modifier.weight(0.4f).fillMaxWidth(0.95f), subscriptionsSummary, false)
                            llShow_SubscribeOrSubscriptions(true, Modifier.weight(0.6f).fillMaxWidth(0.8f))
                            if (subscriptionsSummary.showKeepEarlyAdopter()) {
                                Spacer(modifier = Modifier.height(kThin()))
                                // Twice the Wide height cap, because false selects the two-line
                                // wording.
                                Show_KeepEarlyAdopter(Modifier.fillMaxWidth(0.8f).requiredHeightIn(max = kThick() * 2f), false)
                                Spacer(modifier = Modifier.height(kThin()))
                            }
                        }
                    }
                }
            }
            // two panels, one above the other
            DevicePosture.Laptop, DevicePosture.Tabletop -> {
                // Laptop is treated as the wide variant and Tabletop as the narrow one. The flag
                // chooses the text wording, width fractions and height caps below.
                val isLaptop = screenConfiguration.DevicePosture == DevicePosture.Laptop
                // requiredSize forces the exact panel size whatever the parent allows. The panel
                // is pinned to the top centre and holds the banner and the status or explanatory
                // text.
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
                        // weight(1f) lets the text fill the panel under the banner, and the spacer
                        // that follows keeps it a kThick clear of the bottom edge.
                        Show_LeftText(Modifier.fillMaxWidth(0.8f).weight(1f), subscriptionsSummary, isLaptop)
                        Spacer(modifier = Modifier.height(kThick()))
                    }
                }
                // The lower panel holds the subscription list and the early-adopter line, and only
                // gets outer padding because the top inset belongs to the upper panel.
                Column(
                    modifier = Modifier.withArgonGradientBottom()
                        .requiredSize(screenConfiguration.PanelWidth, screenConfiguration.PanelHeight)
                        .align(Alignment.BottomCenter)
                        .padding(outerPaddingValues),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // This mirrors the upper panel's status checks. While Google Play UI is up or
                    // operations are pending, this panel is left blank.
                    if (!info_GoogleSub.PresentingUI && info_GoogleSub.PendingPurchaseOperations == 0) {
                        // Laptop: 90% width and a one-kThick cap with one-line wording. Tabletop:
                        // 80% width, double the cap and two lines.
                        val widthFraction = if (isLaptop) 0.9f else 0.8f
                        val keepEarlyAdopterHeight = if (isLaptop) kThick() else kThick() * 2f
                        llShow_SubscribeOrSubscriptions(true, Modifier.fillMaxWidth(widthFraction).weight(1f))
                        if (subscriptionsSummary.showKeepEarlyAdopter()) {
                            Show_KeepEarlyAdopter(Modifier.fillMaxWidth(widthFraction).requiredHeightIn(max = keepEarlyAdopterHeight), isLaptop)
                            Spacer(modifier = Modifier.height(kThin()))
                        }
                    }
                }
            }
            // two panels, side by side
            DevicePosture.BookSquat, DevicePosture.Book -> {
                // BookSquat takes the wide settings below, and Book takes the narrow ones.
                val isBookSquat = screenConfiguration.DevicePosture == DevicePosture.BookSquat
                // This is the left panel, pinned to the top start at the forced panel size.
                Column(
                    modifier = Modifier.withArgonGradient()
                        .requiredSize(screenConfiguration.PanelWidth, screenConfiguration.PanelHeight)
                        .align(Alignment.TopStart),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(modifier = Modifier.height(max(paddingValues.calculateTopPadding(), kThick())))
                    Show_Banner(subscriptionsSummary.hasAnyLiveSubscription())
                    // fillMaxHeight with centred content puts the status or explanatory text in
                    // the vertical middle of the space under the banner.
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
                // This is the right panel, pinned to the centre end. It uses
                // innerPaddingValues_book because only its end side meets a screen edge.
                Column(
                    modifier = Modifier.withArgonGradientRight()
                        .requiredSize(screenConfiguration.PanelWidth, screenConfiguration.PanelHeight)
                        .align(Alignment.CenterEnd)
                        .padding(innerPaddingValues_book),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The same status checks as the left panel; the right panel stays blank while
                    // they apply.
                    if (!info_GoogleSub.PresentingUI && info_GoogleSub.PendingPurchaseOperations == 0) {
                        val widthFraction = if (isBookSquat) 0.9f else 0.8f
                        val keepEarlyAdopterHeight = if (isBookSquat) kThick() else kThick() * 2f
                        llShow_SubscribeOrSubscriptions(true, Modifier.fillMaxWidth(widthFraction).weight(1f))
                        if (subscriptionsSummary.showKeepEarlyAdopter()) {
                            Show_KeepEarlyAdopter(Modifier.fillMaxWidth(widthFraction).requiredHeightIn(max = keepEarlyAdopterHeight), isBookSquat)
                            Spacer(modifier = Modifier.height(kThin()))
                        }
                    }
                }
            }
        }
    }
}


/**
 * When true, Show_SubscribeOrSubscriptions adds a caption with the current time above the
 * subscription cards.
 */
private val kShowDebugStuff: Boolean = false

/**
 * Two modes depend on hasAnyLiveSubscription. Without a live subscription it lists subscribe
 * offers for the available store. With one, it shows a card per held subscription, in the order
 * comp, Google monthly, Google yearly, Amazon, with a spacer between each.
 */
@Composable
private fun Show_SubscribeOrSubscriptions(
    modifier: Modifier = Modifier,
    info_GoogleSub: Info_GoogleSub,
    onLaunchBillingFlow: ((SkuDetails, String?) -> Unit)?,
    subscriptionManager: SubscriptionManager?,
    onStartAmazonPurchaseFlow: ((String) -> Unit)?,
    onManageSub: ((String) -> Unit)?,
    onCancelSub: ((String, String) -> Unit)?,
    subscriptionsSummary: SubscriptionsSummary,
    includeTopSpacer: Boolean = false
)
{
    // This is independent of BuySubs's ten-second clock. Its value is passed to every card and to
    // the debug caption.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }

    //tick the clock once a second so the displayed times stay current
    LaunchedEffect(Unit)
    {
        while (true)
        {
            now = System.currentTimeMillis()
            delay(1000L)
        }
    }

    // The same state object drives both the scrolling and the fading edge, so the fade follows the
    // scroll position.
    val scrollState = rememberScrollState()

    // The fading edge is given the scroll state and a length of three kThick before verticalScroll
    // is applied, so all content scrolls inside one faded viewport.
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

        // A cancelling Google subscription still counts as live, so no subscribe panels appear
        // while one remains in the map.
        if (!subscriptionsSummary.hasAnyLiveSubscription())
        {
            // Inspection mode forces the Google branch, so previews render it without Play
            // services.
            if (LocalInspectionMode.current || StoreAvailability.sIsGooglePlayServicesAvailable())
            {
                // Panels are drawn only once product details exist and a billing callback was
                // supplied. An empty details list draws nothing.
                if (info_GoogleSub.listSkuDetails != null)
                {
                    if (onLaunchBillingFlow != null)
                    {
                        for (details in info_GoogleSub.listSkuDetails)
                        {
                            // Any sku not listed still gets a panel, labelled "Unknown".
                            val periodLabel = when (details.sku)
                            {
                                "retro.earlyadopter.monthly" -> "Monthly"
                                "retro.earlyadopter.yearly" -> "Yearly"
                                else -> "Unknown"
                            }

                            // The panel is four times as wide as it is tall, with the period on
                            // the first line and the price as the bold second line. The click
                            // passes null as the second argument, starting a new purchase rather
                            // than a switch.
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
                    // Up shows only a spinner, Down and Unsupported show text, Unknown shows both,
                    // and any other status falls to the final branch.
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
            else if (StoreAvailability.sIsAmazonAvailable())
            {
                // The !! requires a manager. onCreateView creates one only when Google Play is
                // unavailable and Amazon is available, which is exactly when this branch runs.
                for (entry in subscriptionManager!!.subscriptionSKUs.entries)
                {
                    val subscriptionPeriod = entry.value.subscriptionPeriod
                    val price = entry.value.price
                    val sku = entry.value.sku

                    // Each period and price pair becomes a four-to-one panel. The click lambda is
                    // remembered per callback and sku, so it keeps its identity across the
                    // once-a-second recompositions.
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

            // spacerNeeded is a plain local, reset to false on each recomposition. The first card
            // drawn gets no spacer and every later one gets a kThick gap. For example, comp plus a
            // Google yearly gives no gap before the comp card and one gap before the yearly card.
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

            // The card appears even when the monthly subscription is cancelling, because this uses
            // the EvenIfCancelling entry.
            if (subscriptionsSummary.googleMonthlyEvenIfCancelling != null)
            {
                pEmitSpacerIfNeeded()
                // Both the Cancel and the switch actions need this token. When it is null, the
                // card shows no second button.
                val purchaseToken = subscriptionsSummary.googleMonthlyEvenIfCancelling.purchaseToken
                var onAction: (() -> Unit)? = null
                var actionLabel: String? = null
                var actionIsCancel = false

                // The check counts every uncancelled subscription in the summary, not just this
                // card. For example, comp plus an uncancelled monthly counts two, so the monthly
                // card offers Cancel instead of a switch.
                if (subscriptionsSummary.hasMultipleUncancelledSubscriptions())
                {
                    if (onCancelSub != null && purchaseToken != null)
                    {
                        // Remembered per callback and token, so the lambda stays the same across
                        // recompositions. actionIsCancel becomes the card's changeIsProblem and is
                        // passed on as the button's animate flag.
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
                        // Passes this monthly subscription's purchase token as the second argument
                        // to the billing flow callback.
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

            // amazonSub is a var property, so Kotlin cannot smart-cast it after the null check,
            // and the reads below need !!. The Amazon card gets only the manage callback, never a
            // change action.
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

            Spacer(Modifier.height(kThick()))
        }
    }
}


//-----------------------------------------------------------------------------------------------
// A single subscription title and message on a rounded ArgonBlue panel.
@Composable
private fun ShowOneSubscription_Simple(
    subscriptionTitle: String,
    message: String
) {
    val borderThickness : Dp = LocalLayoutInfo.current.buttonBorderThickness()
    val roundedRadius : Dp = LocalLayoutInfo.current.roundedRadius()
    val backgroundColor : Color = kColor_ArgonBlue

    // The card is three times as wide as it is tall. Inner padding is six border thicknesses
    // horizontally and four vertically; for example, 2.dp borders give 12.dp and 8.dp.
    Box(
        modifier = Modifier
            .aspectRatio(3f)
            .background(backgroundColor, RoundedCornerShape(roundedRadius))
            .padding(horizontal = 6 * borderThickness, vertical = 4 * borderThickness)
    ){
        // No click is passed, so ShowOneSubscription gives the text the full width and makes its
        // box focusable.
        ShowOneSubscription(
            title = subscriptionTitle,
            detail = message
        )
    }
}


//-----------------------------------------------------------------------------------------------
@Composable
private fun Show_Banner(hasSubscription: Boolean) {
    // The banner is a fixed-height strip whose image depends on whether any subscription is live.
    val imageHeight : Dp = kBannerHeight()

    val paddingVertical : Dp = 6 * kUnits()

    // Modifier order builds the bands. The fixed height is filled white, inset by the padding,
    // filled blue, then inset again. For example, height 100.dp and padding 6.dp give white strips
    // of 6.dp at top and bottom, a blue band of 88.dp, and 76.dp for the image.
    var modifier : Modifier = Modifier
    modifier = modifier.height(imageHeight)
    modifier = modifier.background(kColor_White)
    modifier = modifier.padding(vertical = paddingVertical)
    modifier = modifier.background(kColor_ArgonBlue)
    modifier = modifier.padding(vertical = paddingVertical)

    Box (
        modifier = modifier
    ){
        // A null contentDescription makes accessibility services treat the image as decorative.
        Image(
            painter = painterResource(if (hasSubscription) R.drawable.premium else R.drawable.premium_go),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .align(Alignment.Center)
        )
    }
}

//-----------------------------------------------------------------------------------------------
// Text lines on the left, a "Subscribe" button on the right.
@Composable
private fun Show_OneAmazonSubscribePanel(
    modifier: Modifier = Modifier,
    line1: String? = null,
    line2a: String? = null,
    line2b: String? = null,
    line3: String? = null,
    onClick: (() -> Unit)? = null,
    focusRequester: FocusRequester? = null,
) {
    // A missing part counts as empty; for example, line2a "4.99" with no line2b gives "4.99". The
    // value is only used when at least one part is non-null.
    val line2c : String = (line2a ?: "" ) + (line2b ?: "")

    val textStyleNormal = kTextStyle().copy(
        fontWeight = FontWeight.Normal,
    )

    val textStyleBold = kTextStyle().copy(
        fontWeight = FontWeight.Bold,
    )

    val layoutInfo = LocalLayoutInfo.current
    val borderThickness : Dp = layoutInfo.buttonBorderThickness()
    val roundedRadius : Dp = layoutInfo.roundedRadius()
    // The background is applied before the padding, so the blue rounded shape fills the caller's
    // bounds and the padding only insets the contents.
    val baseModifier = modifier.background(kColor_ArgonBlue, RoundedCornerShape(roundedRadius))

    Box(
        modifier = baseModifier
            .padding(horizontal = 6 * borderThickness, vertical = 4 * borderThickness)
    ){
        // The text takes 55% of the inner width and the button 40%, leaving 5% between them. For
        // example, 400.dp inside gives 220.dp of text and a 160.dp button.
        Box (
            modifier = Modifier
                .fillMaxWidth(0.55f)
                .align(Alignment.CenterStart)
        ) {
            // Only non-null lines are added, so AutoSizeText sizes just the lines that exist.
            AutoSizeText(
                lines = mutableListOf<AutoSizeTextLine>().apply {
                    line1?.let { l1 ->
                        add(AutoSizeTextLine(
                            text = l1,
                            style = textStyleNormal,
                            maxLines = 1
                        ))
                    }

                    // This line gets a weight of 2f, and the other lines keep AutoSizeTextLine's
                    // default weight.
                    if (line2a != null || line2b != null) {
                        add(
                            AutoSizeTextLine(
                                text = line2c,
                                weight = 2f,
                                maxLines = 1,
                                style = textStyleBold
                            )
                        )
                    }

                    line3?.let { l3 ->
                        add(AutoSizeTextLine(
                            text = l3,
                            style = textStyleBold,
                            maxLines = 1
                        ))
                    }
                }
            )
        }

        // The button is 40% wide, 65% of the inner height, and centred vertically at the end edge.
        Button_RoundCorners(
            modifier = Modifier
                .fillMaxWidth(0.4f)
                .fillMaxHeight(0.65f)
                .align(Alignment.CenterEnd),
            text = "Subscribe",
            onClick = onClick,
            borderThickness = borderThickness,
            roundedRadius = roundedRadius,
        )
    }
}


// Subscription panel: up to three auto-sized text lines on the left and a
// rounded "Subscribe" button on the right.
@Composable
private fun Show_OneGoogleSubscribePanel(
                                 modifier: Modifier,
                                 line1: String? = null,
                                 line2a: String? = null,
                                 line2b: String? = null,
                                 line3: String? = null,
                                 onClick: (() -> Unit)? = null,
                                 focusRequester: FocusRequester? = null,
){
    // Builds the same panel as Show_OneAmazonSubscribePanel, with the text at 55% on the left and
    // the button at 40% on the right.
    val baseStyle = kTextStyle()
    val normalStyle =
        baseStyle.copy(
            fontWeight = FontWeight.Normal
        )
    val boldStyle =
        baseStyle.copy(
            fontWeight = FontWeight.Bold
        )
    val borderThickness = LocalLayoutInfo.current.buttonBorderThickness()
    val roundedRadius = LocalLayoutInfo.current.roundedRadius()
    Box(
        modifier = modifier
            .background(color = kColor_ArgonBlue, shape = RoundedCornerShape(roundedRadius))
            .padding(horizontal = 6 * borderThickness, vertical = 4 * borderThickness)
    ) {

        val left = Modifier
            .fillMaxWidth(fraction = 0.55f)
            .align(Alignment.CenterStart)
        Box(modifier = left) {

            val lines = ArrayList<AutoSizeTextLine>()
            if (line1 != null) {
                lines.add(
                    AutoSizeTextLine(
                        maxLines = 1,
                        style = normalStyle,
                        text = line1
                    )
                )
            }
            // The second line joins both parts; a missing part counts as empty.
            if (line2a != null || line2b != null) {
                // Only this line passes a weight of 2f; the others keep AutoSizeTextLine's default
                // weight.
                lines.add(
                    AutoSizeTextLine(
                        maxLines = 1,
                        style = boldStyle,
                        weight = 2f,
                        text = (line2a ?: "") + (line2b ?: "")
                    )
                )
            }
            if (line3 != null) {
                lines.add(
                    AutoSizeTextLine(
                        maxLines = 1,
                        style = boldStyle,
                        text = line3
                    )
                )
            }
            // When all three inputs are null, the list is empty and AutoSizeText receives no
            // lines.
            AutoSizeText(lines = lines)
        }
        Button_RoundCorners(
            modifier = Modifier
                .fillMaxWidth(fraction = 0.4f)
                .fillMaxHeight(fraction = 0.65f)
                .align(Alignment.CenterEnd),
            text = "Subscribe",
            onClick = onClick,
            borderThickness = borderThickness,
            roundedRadius = roundedRadius
        )
    }
}


/**
 * Logs on every composition of this card. The manage callback receives the Amazon sku, which the
 * Amazon-path callback in onCreateView ignores.
 */
@Composable
private fun ShowOneSubscription_Amazon(
    now: Long,
    subscriptionId: String,
    sub: SubscriptionStateWithTime,
    onManageSub: ((String)->Unit)?) {
    Log.d("Fragment_Subscription", "Displaying Amazon subscription info for $subscriptionId")

    // With no manage callback, mainClick is null, and ShowOneSubscription then draws no button and
    // widens the text to the full width.
    val mainClick = if (onManageSub==null) null else remember(onManageSub, subscriptionId) {{ onManageSub(subscriptionId) }}
    val buttonBorderThickness = LocalLayoutInfo.current.buttonBorderThickness()
    val roundedRadius = LocalLayoutInfo.current.roundedRadius()

    Box(modifier = Modifier
        .aspectRatio(3f)
        .background(kColor_ArgonBlue, RoundedCornerShape(roundedRadius))
        .padding(vertical = 4 * buttonBorderThickness, horizontal = 6 * buttonBorderThickness)) {
        // A sku not listed here keeps its card but is titled "Unknown subscription type".
        val cardText = when(subscriptionId) {
            "com.lorririo.retro.subscription.earlyadopter.monthly" -> "Amazon Monthly"
            "com.lorririo.retro.subscription.earlyadopter.yearly" -> "Amazon Yearly"
            else -> "Unknown subscription type"
        }
        // Only three states have views here. CancellingNotRestorable needs expiryTimeMillis, and
        // the !! throws if it is null. Any other state shows the fallback text.
        when (sub.subscriptionState) {
            SubscriptionState.Subscribed, SubscriptionState.ProbablySubscribed -> ShowOneSubscription(
                modifier = Modifier,
                mainClick = mainClick,
                mainLabel = "Manage",
                mainIsProblem = false,
                title = cardText,
                detail = "Will automatically renew."
            )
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
 * Maps a Google subscription's state to a button label and detail text. Every label opens the same
 * subscriptions page through mainClick. changeClick becomes the optional second button except on a
 * card that can no longer be restored.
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
    // Read here so this card's padding matches the other cards' borders and corners.
    val buttonBorderThickness = LocalLayoutInfo.current.buttonBorderThickness()
    val roundedRadius = LocalLayoutInfo.current.roundedRadius()

    Box(modifier = Modifier
        .aspectRatio(3f)
        .background(kColor_ArgonBlue, RoundedCornerShape(roundedRadius))
        .padding(vertical = 4 * buttonBorderThickness, horizontal = 6 * buttonBorderThickness)) {
        // The mapping also covers the Amazon ids, but Show_SubscribeOrSubscriptions only calls
        // this card with the two Google ids.
        val cardText = when(subscriptionId) {
            "com.lorririo.retro.subscription.earlyadopter.monthly" -> "Amazon Monthly"
            "com.lorririo.retro.subscription.earlyadopter.yearly" -> "Amazon Yearly"
            "retro.earlyadopter.monthly" -> "Google Play Monthly"
            "retro.earlyadopter.yearly" -> "Google Play Yearly"
            else -> "Unknown subscription type"
        }
        // expiryTimeMillis must be non-null for Subscribed, ProbablySubscribed, GracePeriod,
        // Pausing, Cancelling and CancellingNotRestorable. autoResumeTimeMillis must be non-null
        // for Pausing and Paused. In each case the !! throws if the value is null.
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
            // mainIsProblem is true here and for OnHold, and is passed as the Fix button's animate
            // flag.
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
            // changeClick is forced to null, so a subscription that is ending and cannot be
            // restored gets neither Cancel nor a switch.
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

// Dates are in Ms since epoch
// Fields come from
// https://developers.google.com/android-publisher/api-ref/rest/v3/purchases.subscriptions/get


//The subscription page
//------------------------------------------------------------------------------------------

@Composable
private fun ShowOneSubscription_Comp(now: Long, sub: SubscriptionStateWithTime, hasAnyNonComp: Boolean) {
    // A null expiry selects the no-expiry wording; otherwise the formatted expiry date goes in the
    // message.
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

/**
 * The Boolean picks between one line with no forced break and two lines with an explicit newline.
 * The second positional argument to AutoSizeText is that line count.
 */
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


private const val theWidthInt = 610
private const val theHeightInt = 957

/**
 * Same text as the two-line literal used in Show_KeepEarlyAdopter and Show_LeftText_B.
 */
const val kKeepYourEarlyAdopter = "Keep your early adopter pricing for as\n long as you keep your subscription!"
/**
 * Same text as the one-line literal used in Show_KeepEarlyAdopter.
 */
const val kKeepYourEarlyAdopterWide = "Keep your early adopter pricing for as long as you keep your subscription!"

/**
 * Two %s placeholders, filled in order with the sku and then the package name.
 * ShowOneSubscription_Google writes the same format string out inline.
 */
private const val PLAY_STORE_SUBSCRIPTION_DEEPLINK_URL =
    "https://play.google.com/store/account/subscriptions?sku=%s&package=%s"
private const val PLAY_STORE_SUBSCRIPTION_URL =
    "https://play.google.com/store/account/subscriptions"

/**
 * Matches the literal tag passed to Log.d in onCreateView and ShowOneSubscription_Amazon.
 */
private const val TAG = "Fragment_Subscription"

// One subscription entry: title and message on the left, up to two buttons on the right
@Composable
private fun BoxScope.ShowOneSubscription(
    modifier: Modifier = Modifier,
    mainClick: (() -> Unit)? = null,
    mainLabel: String? = null,
    mainIsProblem: Boolean = false,
    changeClick: (() -> Unit)? = null,
    changeLabel: String? = null,
    changeIsProblem: Boolean = false,
    title: String,
    detail: String
) {
    // The BoxScope receiver lets the text and button boxes below align themselves to the caller's
    // Box.
    val baseStyle = kTextStyle()
    val normalStyle = baseStyle.copy(fontWeight = FontWeight.Normal)
    val boldStyle = baseStyle.copy(fontWeight = FontWeight.Bold)

    // The text shrinks to 55% when either button exists, so it does not run under the 40% button
    // column.
    val textWidthFraction = if (mainClick != null || changeClick != null) {
        0.55f  // leave room for the buttons
    } else {
        1.0f  // no buttons
    }

    // focusable is applied first, then the width, then the alignment. The caller's modifier is
    // placed ahead of all three.
    Box(modifier = modifier
        .focusable(mainClick == null && changeClick == null) // focusable only when there is no button to focus
        .fillMaxWidth(textWidthFraction)
        .align(Alignment.CenterStart)) {
        // A bold one-line title, then a spacer line of plain "\n" with weight 0.25, then up to
        // three lines of detail with weight 0.9.
        AutoSizeText(
            lines = listOf(
                AutoSizeTextLine(maxLines = 1, style = boldStyle, text = title),
                AutoSizeTextLine(maxLines = 1, weight = 0.25f, text = "\n"),
                AutoSizeTextLine(maxLines = 3, style = normalStyle, weight = 0.9f, text = detail)
            )
        )
    }
    val buttonBorderThickness = LocalLayoutInfo.current.buttonBorderThickness()
    val roundedCornerSize = LocalLayoutInfo.current.roundedRadius()

    // This column is 40% wide and the full height of the card. It is always composed, even when it
    // holds no button.
    Box(
        modifier = Modifier
            .fillMaxWidth(0.40f)
            .fillMaxHeight()
            .align(Alignment.CenterEnd)
    ) {
        if (mainClick != null) {
            // With both buttons present, each takes 45% of the height, one at the top and one at
            // the bottom, leaving 10% between them; a lone button is 65% and centred. For example,
            // 120.dp gives two 54.dp buttons 12.dp apart, or one 78.dp button.
            Button_RoundCorners(
                modifier = Modifier.align(if (changeClick != null) Alignment.TopEnd else Alignment.CenterEnd)
                    .fillMaxHeight(
                        if (changeClick != null)
                            0.45f
                        else
                            0.65f
                    )
                    .fillMaxWidth(),
                text = mainLabel ?: "",
                2,
                onClick = mainClick,
                borderThickness = buttonBorderThickness,
                roundedRadius = roundedCornerSize,
                animate = mainIsProblem)
        }

        if (changeClick != null) {
            // This is the bottom slot when the main button exists. It moves to the centre when it
            // is alone.
            Button_RoundCorners(
                modifier = Modifier.align(if (mainClick != null) Alignment.BottomEnd else Alignment.CenterEnd)
                    .fillMaxHeight(
                        if (mainClick != null)
                            0.45f
                        else
                            0.65f
                    )
                    .fillMaxWidth(),
                text = changeLabel ?: "",
                2,
                onClick = changeClick,
                borderThickness = buttonBorderThickness,
                roundedRadius = roundedCornerSize,
                animate = changeIsProblem)
        }
    }
}


/**
 * The choice follows hasAnyLiveSubscription, the same test that decides between subscribe panels
 * and subscription cards.
 */
@Composable
private fun Show_LeftText(modifier: Modifier, subscriptionsSummary: SubscriptionsSummary, isWide: Boolean) {
    if (subscriptionsSummary.hasAnyLiveSubscription()) {
        Show_LeftText_A(modifier, subscriptionsSummary)
    } else {
        Show_LeftText_B(modifier)
    }
}

// Left-hand text for a user who already has a live subscription
@Composable
private fun Show_LeftText_A(modifier: Modifier, subscriptionsSummary: SubscriptionsSummary) {
    val textStyle = kTextStyle()
    val normalStyle = textStyle.copy(fontWeight = FontWeight.Normal)
    val boldStyle = textStyle.copy(fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)

    val lines = ArrayList<AutoSizeTextLine>()
    // This one instance is added at every spacer position in the list.
    val spacerLine = AutoSizeTextLine(maxLines = 1, widthFraction = 0.5f, text = "\n")

    // In the non-comp branch, the early-adopter lines are added immediately, but the header is
    // only added after this expression returns. The final order is therefore: early-adopter
    // heading, spacer, header, then bullets.
    val headerLine = if (subscriptionsSummary.comp != null) {
        AutoSizeTextLine(
            maxLines = 1, softWrap = true, style = boldStyle,
            text = "Your complementary subscription includes:"
        )
    } else {
        // comp is null in this branch, so the test reduces to whether a Google early-adopter entry
        // exists, cancelling or not.
        if (subscriptionsSummary.showKeepEarlyAdopter()) {
            lines.add(
                AutoSizeTextLine(
                    maxLines = 1, softWrap = true, style = boldStyle,
                    text = "You are an Argon Early Adopter"
                )
            )
            lines.add(spacerLine)
        }
        AutoSizeTextLine(
            maxLines = 1, softWrap = true, style = boldStyle, widthFraction = 0.95f,
            text = "Your subscription includes:"
        )
    }
    lines.add(headerLine)
    lines.add(
        AutoSizeTextLine(
            maxLines = 3, softWrap = true, style = normalStyle, widthFraction = 0.9f,
            text = "\u2022 Cloud Saves\n\u2022 Premium Titles\n\u2022 Bring Your Own Games"
        )
    )
    // Uses the same count as the Cancel buttons, so this warning appears exactly when the Google
    // cards offer Cancel instead of a switch.
    if (subscriptionsSummary.hasMultipleUncancelledSubscriptions()) {
        lines.add(spacerLine)
        lines.add(spacerLine)
        lines.add(
            AutoSizeTextLine(
                maxLines = 2, softWrap = true, style = boldStyle, widthFraction = 0.9f,
                text = "You have multiple subscriptions. You need only one and should cancel the others"
            )
        )
    }
    AutoSizeText(modifier = modifier, lines = lines)
}

// Left-hand text for a user without a live subscription
@Composable
private fun Show_LeftText_B(modifier: Modifier) {
    // The wording is fixed and does not depend on any subscription data. The same spacer instance
    // is reused in both gap positions.
    val textStyle = kTextStyle()
    val normalStyle = textStyle.copy(fontWeight = FontWeight.Normal)
    val boldStyle = textStyle.copy(fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)

    val spacerLine = AutoSizeTextLine(maxLines = 1, widthFraction = 0.5f, text = "\n")

    AutoSizeText(
        modifier = modifier,
        lines = listOf(
            AutoSizeTextLine(
                maxLines = 2, softWrap = true, style = boldStyle,
                text = "Upgrade to Argon Premium today\nand lock in early adopter pricing!"
            ),
            spacerLine,
            AutoSizeTextLine(
                maxLines = 1, softWrap = true, style = boldStyle, widthFraction = 0.95f,
                text = "Your subscription includes:"
            ),
            AutoSizeTextLine(
                maxLines = 3, softWrap = true, style = normalStyle, widthFraction = 0.9f,
                text = "\u2022 Cloud Saves\n\u2022 Premium Titles\n\u2022 Bring Your Own Games"
            ),
            spacerLine,
            AutoSizeTextLine(
                maxLines = 2, softWrap = true, style = normalStyle, widthFraction = 0.8f,
                text = "Keep your early adopter pricing for as\n long as you keep your subscription!"
            )
        )
    )
}

/**
 * Status text, a kThick gap, then a spinner forced to a square of two kThick.
 */
@Composable
private fun Show_ProcessingGoogleSubscriptionChanges() {
    Show_StatusText(
        text = "Google is processing subscription changes"
    )
    Spacer(Modifier.height(kThick()))
    CircularProgressIndicator(
        modifier = Modifier
            .requiredSize(kThick() * 2f, kThick() * 2f)
    )
}

/**
 * One line at 80% width, with the height capped at three kThin, so long messages are scaled by
 * AutoSizeText rather than wrapped.
 */
@Composable
private fun Show_StatusText(text: String) {
    AutoSizeText(
        modifier = Modifier
            .fillMaxWidth(0.8f)
            .requiredHeightIn(max = kThin() * 3.0f),
        maxLines = 1,
        text = text
    )
}

// Formats the time; when it differs from nowMillis, appends the seconds remaining until it
private fun millisAsDate(millis: Long, nowMillis: Long): String {
    // A new formatter is built on each call, using the default locale and time zone. When millis
    // equals nowMillis, as in the debug caption, only the date is returned. Otherwise (nowMillis −
    // millis) / 1000 is appended using integer division: a time 90 500 ms in the future gives −90.
    val formatter: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z")
    if (millis == nowMillis) {
        return formatter.format(Date(millis))
    }
    return "${formatter.format(Date(millis))} (${(nowMillis - millis) / 1000})"
}

private fun millisAsUserVisibleDate(millis: Long, nowMillis: Long): String {
    // Uses the default locale's long date with short time, in the default time zone.
    return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(Date(millis))
}

/**
 * Maps true to 1 and false to 0. It is public and top-level, so any code in the module can use it.
 */
fun Boolean.toInt(): Int = if (this) 1 else 0
