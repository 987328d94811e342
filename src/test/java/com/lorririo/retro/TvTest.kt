/*
 * Robolectric tests of the TV home and game list screens over a small fixed game database.
 * makeTestGames fills the GameServer singleton and GameList. hostFragment launches the leanback
 * fragment container with a given intent, keeps its controller in screens and drains the main
 * looper. closeScreens runs after every test; it destroys those activities and empties the list,
 * so no screen outlives its test.
 */
package com.lorririo.retro

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.lorririo.gameserver.GameServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Database of the TV and wrap tests: Alpha (recommended, rated 5), Beta (rated 4), Gamma (played). */
fun makeTestGames() {
    // g2's developer equals its publisher, and g3 has no developer. Only the "Shown" event has
    // ShownInExternalBuild, and the home test finds a card for it but none for "Internal". The
    // home test rewrites the exact text ["g1", "g3"] in this string, so its spacing matters.
    GameServer.sGet().setDatabaseJson("""{"Entries": {
        "g1": {"Title": "Alpha", "Publisher": "Pub A", "Developer": "Dev A", "Platform": "NES", "Recommended": 1},
        "g2": {"Title": "Beta", "Publisher": "Pub B", "Developer": "Pub B", "Platform": "Game Boy"},
        "g3": {"Title": "Gamma", "Publisher": "Pub C", "Platform": "NES"}},
      "Extras": {"SpecialEvents": [{"Title": "Shown", "Games": ["g1", "g3"], "ShownInExternalBuild": true},
        {"Title": "Internal", "Games": ["g2"]}]}}""")
    GameList.sGet().setRating("g1", 5.0)
    GameList.sGet().setRating("g2", 4.0)
    // Play times are in seconds, as Activity_Play records them: g3 at 1.7e9 is newer than g1 at
    // 1.6e9, so Recents reads g3, g1.
    GameList.sGet().setLatestPlay("g1", 1.6e9)
    GameList.sGet().setLatestPlay("g3", 1.7e9)
}

private val screens = ArrayList<ActivityController<*>>()

/** Starts the fragment container as the app does and returns its fragment once the list has come in. */
@Suppress("UNCHECKED_CAST")
fun <T : Fragment> hostFragment(intent: Intent): T {
    val controller = Robolectric.buildActivity(Activity_FragmentContainer_Leanback_Regular::class.java, intent).setup()
    screens.add(controller)
    ShadowLooper.idleMainLooper()
    // The cast is unchecked: a wrong T fails with ClassCastException where the caller stores the
    // result, not here.
    return controller.get().supportFragmentManager.findFragmentById(android.R.id.content) as T
}

/** Ends the test's screens, so the game list no longer calls them. */
fun closeScreens() {
    // Activities already destroyed are skipped; the others go through pause, stop and destroy in
    // lifecycle order.
    screens.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    screens.clear()
}

@Suppress("UNCHECKED_CAST")
private fun <T> ObjectAdapter.items() = (0 until size()).map { get(it) as T }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")   // a TV screen: the home's first row shows its cards whole
class TvTest {
    private val context = ApplicationProvider.getApplicationContext<App>()

    /**
     * The database is rebuilt before each test, so the event rewrite in the home test does not
     * carry into the next test.
     */
    @Before
    fun setUp() = makeTestGames()

    @After
    fun tearDown() = closeScreens()

    @Test
    fun tvHome_showsCardsStartsTheirScreensAndAsksBeforeLeaving() {
        val frontDoor = Robolectric.buildActivity(Activity_FrontDoor::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        // Robolectric records started activities instead of launching them, so the intent the
        // front door sent for the home is hosted by hand.
        val home: Fragment_TV_Main = hostFragment(shadowOf(frontDoor).nextStartedActivity)

        val rows = home.adapter.items<ListRow>()
        fun titles(row: Int) = rows[row].adapter.items<MainCard>().map { it.mTitle }
        assertEquals(listOf("All", "Recent", "Favorites", "Shown", "Recommended") + Platforms.sNames(), titles(0))
        // No Play services and no app store on this device: no Library and no Subscription card.
        assertEquals(listOf("Settings", "My Profile", "About"), titles(1))

        val activity = home.requireActivity()
        // the event's games change: its card on screen is rebound and opens the new games; an unchanged card is not rebound
        fun cardView(title: String): View {
            fun find(v: View): View? = if (v is ImageCardView && v.titleText == title) v
                else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            return find(home.requireView())!!
        }
        // Climbs from a card view to its nearest RecyclerView and returns the item bound to its
        // leanback bridge holder. The same object before and after an update means the card was
        // not rebound.
        fun boundItem(v: View): Any = (v.parent as? RecyclerView)?.let { (it.getChildViewHolder(v) as ItemBridgeAdapter.ViewHolder).item }
            ?: boundItem(v.parent as View)
        val recommended = boundItem(cardView("Recommended"))
        // Moves the "Shown" event from g1, g3 to g2. setDatabaseJson tells GameServer's listeners
        // at once, and idling runs whatever they posted.
        GameServer.sGet().setDatabaseJson(GameServer.sGet().databaseJson.replace("[\"g1\", \"g3\"]", "[\"g2\"]"))
        ShadowLooper.idleMainLooper()
        assertSame(recommended, boundItem(cardView("Recommended")))
        cardView("Shown").performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("Special", started.getStringExtra("LIST_TYPE"))
        assertEquals(listOf("g2"), started.getStringArrayListExtra("GAME_IDS"))

        // Back starts Activity_YesNo for a result instead of leaving, and a Yes answer makes the
        // home finish.
        activity.onBackPressedDispatcher.onBackPressed()
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Activity_YesNo::class.java.name, asked.intent.component!!.className)
        shadowOf(activity).receiveResult(asked.intent, Activity_YesNo.kReturnCode_Yes, null)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tvGameList_showsTheGamesOfEachListAndOpensTheDetail() {
        fun list(type: String, title: String? = null, ids: ArrayList<String>? = null): Fragment_TV_GameList =
            hostFragment(Activity_FragmentContainer_Leanback_Regular.sMakeIntent(context, Fragment_TV_GameList::class.java)
                .putExtra("LIST_TYPE", type).putExtra("TITLE", title).putStringArrayListExtra("GAME_IDS", ids))
        fun ids(f: Fragment_TV_GameList) = (f.adapter as ArrayObjectAdapter).items<GameItem>().map { it.mKey }

        // All keeps database order. Recents sorts by latest play, newest first, and leaves out g2,
        // which was never played. Favorites holds the two rated games, and Recommended holds only
        // g1. Platform takes TITLE as the platform, so NES gives g1 and g3.
        assertEquals(listOf("g1", "g2", "g3"), ids(list("All")))
        assertEquals(listOf("g3", "g1"), ids(list("Recents")))
        assertEquals(listOf("g1", "g2"), ids(list("Favorites")))
        assertEquals(listOf("g1", "g3"), ids(list("Special", "Shown", arrayListOf("g1", "g3"))))
        assertEquals(listOf("g1"), ids(list("Recommended")))
        val nes = list("Platform", "NES")
        assertEquals(listOf("g1", "g3"), ids(nes))

        // The listener is called directly with a null holder and row, so only the item decides
        // which detail screen opens.
        nes.onItemViewClickedListener.onItemClicked(null, GameList.sGet().getGameItem("g3"), null, null)
        val started = shadowOf(nes.requireActivity()).nextStartedActivity
        assertEquals(Activity_GameDetail::class.java.name, started.component!!.className)
        assertEquals("g3", started.getStringExtra("GAME_ID"))
    }
}
