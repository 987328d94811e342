/*
 * Robolectric UI tests for Fragment_Subscription. Each test fakes which store apps are installed,
 * hosts the fragment in a bare FragmentActivity, and then pushes subscription records through
 * GameServer. It checks the resulting Compose texts and the intents the buttons start. The @Before
 * step empties the records so every test starts unsubscribed. show() must run before subs(),
 * because subs() waits on the composition that show() creates.
 */
package com.lorririo.retro

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorririo.gameserver.GameServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidJUnit4::class)
class Fragment_SubscriptionTest {
    /**
     * An empty compose rule sets no content of its own. It attaches to the composition the
     * fragment builds, which is why show() creates the activity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var activity: FragmentActivity

    @Before
    fun noSubscriptions() = GameServer.sGet().setUserSubscriptions(emptyMap())

    private fun show(vararg storePackages: String) {
        // Putting a PackageInfo with a store's package name into the shadow PackageManager is how
        // each test picks the store the fragment detects. With nothing installed, the fragment
        // shows its no-store message.
        val pm = shadowOf(ApplicationProvider.getApplicationContext<App>().packageManager)
        storePackages.forEach { pm.installPackage(PackageInfo().apply { packageName = it }) }
        // setup() drives the activity to resumed, so commitNow can attach the fragment at once
        // rather than queueing it.
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, Fragment_Subscription()).commitNow()
        // Draining the main looper first lets posted fragment work run before the compose rule
        // waits for the first frame.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    private fun subs(vararg records: Pair<String, Any>) {
        // Records are swapped inside runOnIdle so the change lands between frames, and waitForIdle
        // lets the cards recompose before any assertion reads the tree.
        compose.runOnIdle { GameServer.sGet().setUserSubscriptions(mapOf(*records)) }
        compose.waitForIdle()
    }

    /**
     * Matching is by substring and takes the first node, because texts such as "Complementary" can
     * appear in more than one node. assertGone passes only when no node matches at all.
     */
    private fun assertShown(vararg texts: String) = texts.forEach { compose.onAllNodesWithText(it, substring = true).onFirst().assertExists() }
    private fun assertGone(vararg texts: String) = texts.forEach { compose.onNodeWithText(it, substring = true).assertDoesNotExist() }

    /**
     * Thirty days ahead is 30 × 24 × 3600 × 1000 = 2,592,000,000 ms. The 30L keeps the product a
     * Long, since it is larger than Int.MAX_VALUE.
     */
    private val later = System.currentTimeMillis() + 30L * 24 * 3600 * 1000
    // cancelReason 0: the user cancelled, and may still restore it
    private fun google(token: String, cancelled: Boolean = false) = mapOf("nType" to 2L, "purchaseToken" to token,
        "sub" to mapOf("expiryTimeMillis" to later, "autoRenewing" to !cancelled, "paymentState" to 1L, "cancelReason" to 0L))

    @Test
    fun noStore() {
        show()
        assertShown("No app store supported in this device")
    }

    @Test
    fun playStoreWithBillingUnavailableShowsTheGoogleStatus() {
        show("com.android.vending")
        assertShown("Google billing unsupported", "Upgrade to Argon Premium today")
    }

    @Test
    fun recordsDriveCardsTextsAndActions() {
        show("com.android.vending")
        val early = "You are an Argon Early Adopter"
        val multiple = "You have multiple subscriptions"

        // A complementary record with no expiry shows as never expiring, with no Manage button and
        // no early-adopter text.
        subs("comp" to emptyMap<String, Any>())
        assertShown("Complementary subscription", "Doesn't expire", "Your complementary subscription includes:")
        assertGone(early, multiple, "Keep your early adopter pricing", "Manage")

        // A single early-adopter monthly Play record shows the early-adopter banner. Its Manage
        // button opens Play's subscriptions page, with the sku and the app package in the query.
        subs("retro.earlyadopter.monthly" to google("tokM"))
        assertShown("Google Play Monthly", "Will automatically renew", early, "Your subscription includes:", "Keep your early adopter pricing")
        assertGone("Complementary", multiple, "Cancel", "Switch to")
        compose.onNodeWithText("Manage").performClick()
        assertEquals("https://play.google.com/store/account/subscriptions?sku=retro.earlyadopter.monthly&package=com.lorririo.retro",
            shadowOf(activity).nextStartedActivity.dataString)

        // Replacing the records with a cancelled yearly one (autoRenewing false, cancelReason 0)
        // swaps Manage and Cancel for Restore and a restore-until date.
        subs("retro.earlyadopter.yearly" to google("tokY", cancelled = true))
        assertShown("Google Play Yearly", "Restore", "can be restored until", early)
        assertGone("Manage", "Cancel")

        // With three records at once, the comp card has an expiry so it reads "Will expire", and
        // the multiple-subscriptions banner replaces the early-adopter texts.
        subs("comp" to mapOf("expiryTimeMillis" to later), "retro.earlyadopter.monthly" to google("tokM"),
            "retro.earlyadopter.yearly" to google("tokY"))
        assertShown("Will expire", "Google Play Monthly", "Google Play Yearly", multiple, "Your complementary subscription includes:")
        assertGone(early, "Keep your early adopter pricing", "Switch to")
        // The second Cancel is taken, and its intent naming the yearly sku shows that it belongs
        // to the yearly card. performScrollTo brings the card on screen so the click lands.
        compose.onAllNodesWithText("Cancel")[1].performScrollTo().performClick()
        val cancel: Intent = shadowOf(activity).nextStartedActivity
        assertTrue(cancel.dataString!!.contains("sku=retro.earlyadopter.yearly"))
    }

    @Test
    fun amazonStoreShowsItsPlansAndSubscribeCallsIap() {
        // With the Amazon store detected, fixed plan prices are shown. Subscribe on the first plan
        // is checked through the PurchasingService log line after the main looper has run the
        // posted work.
        show("com.amazon.venezia")
        assertShown("Monthly", "$4.99", "Yearly", "$49.99")
        compose.onAllNodesWithText("Subscribe")[0].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowLog.getLogsForTag("PurchasingService").any { it.msg.startsWith("purchase com.lorririo.retro.subscription.earlyadopter.monthly") })
    }
}
