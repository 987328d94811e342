/*
 * Robolectric tests for the game list's navigation drawer and the prefs pages it opens. setUp
 * points the library pref at a fresh temporary folder, clears the server's subscriptions, loads a
 * one-game catalogue and signs in; tearDown destroys every activity that start created. The main
 * looper is idled after actions so that posted UI work runs before assertions. The tests cover
 * drawer targets, item visibility that depends on an installed store and on all-ages mode, library
 * rescans, the subscription page, the upsell and hints buttons, and sign-out.
 */
package com.lorririo.retro

import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.material.navigation.NavigationView
import com.lorririo.common.SignInState
import com.lorririo.gameserver.GameServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class DrawerScreensTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var library: File
    /**
     * Every started controller is kept so that tearDown can destroy any activity that is still
     * alive.
     */
    private val controllers = ArrayList<ActivityController<*>>()

    @Before fun setUp() {
        library = tmp.newFolder("lib")
        // Clearing first stops prefs from leaking between tests; commit writes synchronously
        // before anything reads them.
        App.sGetPrefs().edit().clear().putString(GameList.kPrefsKey_LibraryFolder, library.path).commit()
        GameServer.sGet().setUserSubscriptions(null)
        GameServer.sGet().setDatabaseJson("""{"Entries":{"g1":{"Title":"Alpha Run","Platform":"NES"}}}""")
        // Idling lets the posted work from signing in finish before any activity starts.
        SignInState.sGet().signIn(null); idle()
    }

    @After fun tearDown() {
        controllers.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    }

    /**
     * Advances the main looper's clock by ms, running every task due by then; the default is 50ms.
     */
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun <T : android.app.Activity> start(c: Class<T>, intent: android.content.Intent? = null): T =
        Robolectric.buildActivity(c, intent).also { controllers.add(it) }.setup().get().also { idle() }
    /**
     * Opens the prefs activity with the settings intent plus the extra that picks the page.
     */
    private fun prefs(page: String) = start(Activity_Prefs::class.java,
        Utils.sMakePrefsIntent_Settings(ApplicationProvider.getApplicationContext()).putExtra(Activity_Prefs.kPage, page))

    @Test fun drawerItemsOpenTheirScreensWithTheVisibilityRules() {
        val a = start(Activity_GameList::class.java)
        val nav = a.findViewById<NavigationView>(R.id.nav_view)!!
        for ((id, page) in listOf(R.id.nav_settings to "Settings", R.id.nav_profile to "Profile",
                                  R.id.nav_library to "Library", R.id.nav_subscription to "Subscription", R.id.nav_about to null)) {
            nav.menu.performIdentifierAction(id, 0)
            val next = shadowOf(a).nextStartedActivity
            // About opens Activity_About without a page extra, so the expected page is null.
            assertEquals(if (page == null) Activity_About::class.java.name else Activity_Prefs::class.java.name, next.component!!.className)
            assertEquals(page, next.getStringExtra(Activity_Prefs.kPage))
        }

        val drawer = a.findViewById<DrawerLayout>(R.id.drawer_layout)!!
        fun visible(id: Int): Boolean {
            // The drawer is closed and reopened without animation, then the looper is idled, so
            // item visibility is refreshed before it is read.
            drawer.closeDrawer(GravityCompat.START, false); drawer.openDrawer(GravityCompat.START, false); idle()
            return nav.menu.findItem(id).isVisible
        }
        assertTrue(visible(R.id.nav_library) && nav.menu.findItem(R.id.nav_profile).isVisible)
        // Hidden while no com.android.vending package is installed; installing it in the shadow
        // package manager makes the item visible.
        assertFalse(visible(R.id.nav_subscription))                 // no app store on this device
        shadowOf(a.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        assertTrue(visible(R.id.nav_subscription))

        // the Settings page holds the all-ages switch, which hides Library and Profile
        prefs("Settings").findViewById<SwitchCompat>(R.id.prefs_all_ages)!!.performClick()
        assertTrue(Utils.sIsAllAgesMode())
        assertFalse(visible(R.id.nav_library) || nav.menu.findItem(R.id.nav_profile).isVisible)
    }

    @Test fun libraryPageRescansAndSubscriptionPageHostsTheSubscriptionScreen() {
        val page = prefs("Library")
        // The Library page shows the folder set in setUp.
        assertEquals(library.absolutePath, page.findViewById<TextView>(R.id.prefs_text)!!.text.toString())
        // A file with a .nes name is added to the library, and clicking the page button rescans
        // it, after which hasLibraryGames is true.
        File(library, "Mine.nes").writeText("x")
        page.findViewById<Button>(R.id.prefs_button)!!.performClick(); idle()
        assertTrue(GameList.sGet().hasLibraryGames())
        val sub = prefs("Subscription")
        // The Subscription page hosts Fragment_Subscription in its prefs_fragment container.
        assertTrue(sub.supportFragmentManager.findFragmentById(R.id.prefs_fragment) is Fragment_Subscription)
    }

    @Test fun upsellAndHintsButtonsEndOnTheirScreens() {
        // The pref is written before the activity starts.
        App.sGetPrefs().edit().putString("GameList_Sideload", "MyLibrary").commit()
        val a = start(Activity_GameList::class.java)
        a.findViewById<Button>(R.id.mylibrary_upsell_button)!!.performClick()
        // Idles 600ms, longer than the default, before the started activity is read.
        idle(600)
        assertEquals("Subscription", shadowOf(a).nextStartedActivity.getStringExtra(Activity_Prefs.kPage))

        // Once a subscriptions map is present, the hints button leads to the Library page.
        GameServer.sGet().setUserSubscriptions(mapOf("comp" to emptyMap<String, Any>())); idle()
        a.findViewById<Button>(R.id.mylibrary_hints_button)!!.performClick()
        idle(600)
        assertEquals("Library", shadowOf(a).nextStartedActivity.getStringExtra(Activity_Prefs.kPage))
    }

    @Test fun signingOutOnProfileSendsTheListToTheFrontDoor() {
        val a = start(Activity_GameList::class.java)
        val profile = prefs("Profile")
        // The Profile text is the signed-in string formatted with the current user name.
        assertEquals(profile.getString(R.string.prefs_signed_in_as, SignInState.sGet().userName),
            profile.findViewById<TextView>(R.id.prefs_text)!!.text.toString())
        profile.findViewById<Button>(R.id.prefs_button)!!.performClick()
        assertFalse(SignInState.sGet().isSignedIn)
        // Signing out on the Profile page makes the list activity start Activity_FrontDoor.
        assertEquals(Activity_FrontDoor::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
