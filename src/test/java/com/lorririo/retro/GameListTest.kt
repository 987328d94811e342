/*
 * Robolectric tests for Activity_GameList and its Fragment_GameList, plus the routing done by
 * Activity_FrontDoor at launch. Before each test, the library-folder pref points at a fresh temp
 * folder, subscriptions are cleared, and a catalog is loaded with three named games, thirty NES
 * fillers and three special events. list() builds the activity, keeps its controller so tearDown
 * can destroy whatever is still alive, and idles. The helpers read rows from the fragment's
 * mListSection, choose spinner entries by label and check view visibility. tearDown also resets
 * BuildConfig.WRAP and ShadowBuild, since tests change both as global state.
 */
package com.lorririo.retro

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.SearchView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorririo.common.SignInState
import com.lorririo.gameserver.GameServer
import com.lorririo.retro.catalogui.Fragment_Catalog_Wrap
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class GameListTest {
    /**
     * TemporaryFolder gives each test an empty library folder and deletes it afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var library: File
    /**
     * Every controller built through list() is kept here so its activity can be torn down after
     * the test.
     */
    private val controllers = ArrayList<ActivityController<*>>()

    // 30 filler games (NES, "Filler NN", publisher "Zed") plus three named ones
    private val db = """{"Entries":{
        "g1":{"Title":"Alpha Run","Publisher":"Pub A","Platform":"Atari 2600","Recommended":1},
        "g2":{"Title":"Beta Quest","Publisher":"Pub B","Platform":"NES"},
        "g3":{"Title":"Zeta","Publisher":"Alpha Soft","Platform":"Atari Lynx","Recommended":2}
        ${(10..39).joinToString("") { ""","f$it":{"Title":"Filler $it","Publisher":"Zed","Platform":"NES"}""" }}},
      "Extras":{"SpecialEvents":[{"Title":"Spring","Games":["g2","g3"],"ShownInExternalBuild":true},
                                  {"Title":"Internal","Games":["g1"]},{"Title":"Bare","ShownInExternalBuild":true}]}}"""

    @Before fun setUp() {
        library = tmp.newFolder("lib")
        // commit() writes the pref synchronously, so the folder is already set when list() builds
        // the activity.
        App.sGetPrefs().edit().putString(GameList.kPrefsKey_LibraryFolder, library.path).commit()
        GameServer.sGet().setUserSubscriptions(null)
        GameServer.sGet().setDatabaseJson(db)
    }

    @After fun tearDown() {
        // Only activities that are not yet destroyed are taken through pause, stop and destroy,
        // because destroying one twice would throw.
        controllers.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        BuildConfig.WRAP = false
        ShadowBuild.reset()
    }

    /**
     * Non-null findViewById: it throws at once if the id is missing from the layout, instead of
     * failing later.
     */
    private fun <T : View> android.app.Activity.v(id: Int): T = findViewById<T>(id)!!
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun list(): Activity_GameList =
        Robolectric.buildActivity(Activity_GameList::class.java).also { controllers.add(it) }.setup().get().also { idle() }
    private fun Activity_GameList.frag() =
        supportFragmentManager.findFragmentById(R.id.fragment_game_list) as Fragment_GameList
    private fun Activity_GameList.rows() = frag().mListSection.let { s -> (0 until s.size()).map { s.get(it) } }
    /**
     * Rows that are not games are taken to be search headers and are shown as "#" plus their
     * goodness, for example "#3", so the grouping order can be asserted. Any other row type fails
     * the cast.
     */
    private fun Activity_GameList.titles() = rows().map { if (it is GameItem) it.mTitle else "#" + (it as Header_Search).mGoodness }
    private fun Activity_GameList.count() = v<TextView>(R.id.itemCount).text.toString()
    private fun Activity_GameList.pick(spinnerId: Int, label: String) {
        val sp = v<Spinner>(spinnerId)
        // The label is matched against each adapter item's toString(). first() throws if no item
        // has that label.
        val i = (0 until sp.adapter.count).first { sp.adapter.getItem(it).toString() == label }
        // Idling after setSelection lets the selection listener run and the list rebuild before
        // the caller reads it.
        sp.setSelection(i); idle()
    }
    private fun Activity_GameList.shown(id: Int) = v<View>(id).visibility == View.VISIBLE
    /**
     * A comp record with no expiry counts as an active subscription, which unlocks the library
     * source.
     */
    private fun paid() = GameServer.sGet().setUserSubscriptions(mapOf("comp" to emptyMap<String, Any>()))

    @Test fun launcherSignsInAndReachesTheMainScreen() {
        // Built with no extras, the front door signs in, forwards to the game list and finishes.
        val door = Robolectric.buildActivity(Activity_FrontDoor::class.java).setup().get()
        idle()
        assertTrue(SignInState.sGet().isSignedIn())
        assertEquals(Activity_GameList::class.java.name, shadowOf(door).nextStartedActivity.component!!.className)
        assertTrue(door.isFinishing)

        // The television qualifier makes the front door start a fragment host with
        // Fragment_TV_Main in FRAGMENT_CLASS. Setting WRAP switches it to Fragment_Catalog_Wrap.
        // Both are global and are undone in tearDown.
        RuntimeEnvironment.setQualifiers("+television")
        val tv = shadowOf(Robolectric.buildActivity(Activity_FrontDoor::class.java).setup().get()).nextStartedActivity
        assertEquals(Fragment_TV_Main::class.java.name, tv.getStringExtra("FRAGMENT_CLASS"))
        BuildConfig.WRAP = true
        val wrap = shadowOf(Robolectric.buildActivity(Activity_FrontDoor::class.java).setup().get()).nextStartedActivity
        assertEquals(Fragment_Catalog_Wrap::class.java.name, wrap.getStringExtra("FRAGMENT_CLASS"))
    }

    @Test fun listShowsGamesAndCountTapScrollsToTop() {
        val a = list()
        // 33 rows is the 3 named games plus fillers 10 through 39 inclusive, which makes 30.
        assertEquals(33, a.rows().size)
        assertEquals("33", a.count())
        val rv = a.v<RecyclerView>(R.id.recyclerview)
        assertTrue(a.shown(R.id.recyclerview))
        // Scrolling to the last row and then tapping the count must bring the first visible
        // position back to 0.
        rv.scrollToPosition(32); idle()
        assertTrue((rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0)
        a.v<View>(R.id.itemCount).performClick(); idle()
        assertEquals(0, (rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        // a tap on a game opens its detail
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("g1", shadowOf(a).nextStartedActivity.getStringExtra("GAME_ID"))
    }

    @Test fun sortOrders() {
        val a = list()
        // The default order sorts by title: "Alpha Run" and "Beta Quest" come before "Filler 10",
        // and "Zeta" sorts last.
        assertEquals(listOf("Alpha Run", "Beta Quest", "Filler 10"), a.titles().take(3))
        a.pick(R.id.spinner_sort_by, "Publisher")
        // By publisher, Zeta's "Alpha Soft" comes before "Pub A" and "Pub B", and all fillers
        // share "Zed", so they come last.
        assertEquals(listOf("Zeta", "Alpha Run", "Beta Quest"), a.titles().take(3))
        a.pick(R.id.spinner_sort_by, "Recommended first")
        // Zeta (Recommended 2) comes before Alpha Run (Recommended 1), and both come before the
        // unrecommended games, led by Beta Quest.
        assertEquals(listOf("Zeta", "Alpha Run", "Beta Quest"), a.titles().take(3))
        // Only g2 has a rating, so it leads the My rating order. The idle lets the list pick up
        // the change first.
        GameList.sGet().setRating("g2", 4.0); idle()
        a.pick(R.id.spinner_sort_by, "My rating")
        assertEquals("Beta Quest", a.titles()[0])
    }

    @Test fun platformFilter() {
        val a = list()
        // g3 is the only Atari Lynx game, so the filter leaves one row.
        a.pick(R.id.spinner_platform, "Atari Lynx")
        assertEquals(listOf("Zeta"), a.titles())
        a.pick(R.id.spinner_platform, "All")
        assertEquals(33, a.rows().size)
    }

    @Test fun eachSource() {
        // The file name without its extension becomes a library game called "Own Game".
        File(library, "Own Game.nes").writeText("x")
        // The override pref is set, yet the unpaid user still gets the upsell further down, so the
        // pref alone does not grant library access.
        App.sGetPrefs().edit().putBoolean("PrefsKey_SubscriptionOverride", true).commit()
        val a = list()
        val sideload = a.v<Spinner>(R.id.spinner_sideload)
        val offered = (0 until sideload.adapter.count).map { (sideload.adapter.getItem(it) as GameListSelection).symbolic }
        // Without a subscription, the first source is Argon rather than All. "Internal" lacks
        // ShownInExternalBuild and is left out, while "Bare" is offered even though it lists no
        // games.
        assertEquals(listOf("Argon", "Recommended", "MyLibrary", "Special:Spring", "Special:Bare"), offered)
        a.pick(R.id.spinner_sideload, "Recommended")
        assertEquals(listOf("Alpha Run", "Zeta"), a.titles())
        a.pick(R.id.spinner_sideload, "Spring")
        assertEquals(listOf("Beta Quest", "Zeta"), a.titles())
        a.pick(R.id.spinner_sideload, "Bare")                // an event without a games list
        assertEquals(emptyList<String>(), a.titles())
        a.pick(R.id.spinner_sideload, "From My Library")
        assertTrue(a.shown(R.id.gamelist_mylibrary_upsell))   // unpaid, whatever the override says
        // a paused or an on-hold Google subscription gives no access; a live one does
        val ago = System.currentTimeMillis() - 60_000
        // ahead is one day (86,400,000 ms) after ago, so ago is an expiry that has passed and
        // ahead is one still to come.
        val ahead = ago + 86_400_000
        // The three records are: expired with a future auto-resume, which is paused; expired and
        // auto-renewing with paymentState 0, which is on hold; and unexpired and auto-renewing,
        // which is live. Only the last grants access.
        for ((sub, gives) in listOf(
                mapOf("expiryTimeMillis" to ago, "autoResumeTimeMillis" to ahead) to false,
                mapOf("expiryTimeMillis" to ago, "autoRenewing" to true, "paymentState" to 0) to false,
                mapOf("expiryTimeMillis" to ahead, "autoRenewing" to true) to true)) {
            GameServer.sGet().setUserSubscriptions(mapOf("retro.earlyadopter.monthly" to mapOf("nType" to 2, "sub" to sub))); idle()
            // Access shows up as "All" becoming the first source, with the upsell hidden at the
            // same time.
            assertEquals(gives, sideload.adapter.getItem(0).toString() == "All")
            assertEquals(!gives, a.shown(R.id.gamelist_mylibrary_upsell))
        }

        paid(); idle()
        assertEquals("All", sideload.adapter.getItem(0).toString())
        a.pick(R.id.spinner_sideload, "From My Library")
        assertEquals(listOf("Own Game"), a.titles())
        a.pick(R.id.spinner_sideload, "All")
        // All gives 33 catalog games plus 1 library game, which is 34. From Argon drops the
        // library game and goes back to 33.
        assertEquals(34, a.rows().size)
        a.pick(R.id.spinner_sideload, "From Argon")
        assertEquals(33, a.rows().size)
        // Deleting the file and picking the library source again does not rescan by itself. Only
        // the pause and resume below makes the empty library show its hints.
        File(library, "Own Game.nes").delete()
        a.pick(R.id.spinner_sideload, "From My Library")
        controllers[0].pause().resume(); idle()        // coming back rescans the library
        assertTrue(a.shown(R.id.gamelist_mylibrary_hints))
    }

    @Test fun searchGroupsAndCollapseClears() {
        val a = list()
        val item = a.v<Toolbar>(R.id.toolbar).menu.findItem(R.id.search)
        // The action view is expanded first so that its SearchView exists to receive the query.
        item.expandActionView()
        (item.actionView as SearchView).setQuery("alpha", false); idle()
        // For "alpha", Alpha Run, which matches in its title, is grouped under goodness 3. Zeta,
        // which matches only through its publisher "Alpha Soft", is under goodness 0. The count
        // text is blank while searching.
        assertEquals(listOf("#3", "Alpha Run", "#0", "Zeta"), a.titles())
        assertEquals("", a.count())
        // Collapsing the search clears the query and restores the full 33-row list and its count.
        item.collapseActionView(); idle()
        assertEquals(33, a.rows().size)
        assertEquals("33", a.count())
    }

    @Test fun gridOrList() {
        val a = list()
        val rv = a.v<RecyclerView>(R.id.recyclerview)
        // The list starts as a three-column grid. The button shows the list icon, which is the
        // view it will switch to.
        assertEquals(3, (rv.layoutManager as GridLayoutManager).spanCount)
        val button = a.v<android.widget.ImageView>(R.id.button_change_view)
        assertEquals(R.drawable.ic_view_list, shadowOf(button.drawable).createdFromResId)
        rv.scrollToPosition(20); idle()
        // The first visible position is taken before the switch and must be the same after it, so
        // the reader keeps their place.
        val first = (rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        button.performClick(); idle()
        assertFalse(rv.layoutManager is GridLayoutManager)
        assertEquals(R.drawable.ic_view_grid, shadowOf(button.drawable).createdFromResId)
        assertEquals(first, (rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
    }

    @Test fun back() {
        val a = list()
        val drawer = a.v<DrawerLayout>(R.id.drawer_layout)
        // The drawer is opened without animation. Back must close it rather than leave the screen.
        drawer.openDrawer(GravityCompat.START, false); idle()
        a.onBackPressed()
        // Repeated idle and draw passes give the drawer's closing time to run to completion before
        // its state is checked.
        repeat(10) { idle(); a.window.decorView.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888))) }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(a.isFinishing)
        // On the eve_cheets device, back asks for confirmation through Activity_YesNo. No keeps
        // the screen open and Yes finishes it. On a phone, back finishes at once.
        ShadowBuild.setDevice("eve_cheets")
        a.onBackPressed()
        val ask = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Activity_YesNo::class.java.name, ask.component!!.className)
        shadowOf(a).receiveResult(ask, Activity_YesNo.kReturnCode_No, null)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity_YesNo.kReturnCode_Yes, null)
        assertTrue(a.isFinishing)
        ShadowBuild.setDevice("phone")
        val b = list()
        b.onBackPressed()
        assertTrue(b.isFinishing)
    }

    @Test fun signOutPopsToFrontDoor() {
        // Signing in first gives signOut something to end. Signing out must restart the front door
        // with CLEAR_TASK and finish the list.
        SignInState.sGet().signIn(null); idle()
        val a = list()
        SignInState.sGet().signOut()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(Activity_FrontDoor::class.java.name, next.component!!.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(a.isFinishing)
    }
}
