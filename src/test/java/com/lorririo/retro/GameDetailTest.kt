/*
 * Robolectric tests for Activity_GameDetail and the Activity_Play screen it launches, all fed from
 * a small JSON catalog loaded into GameServer before each test. The four games cover the four FAB
 * cases: a local file (p1), a direct URL (d1), a Google Drive URL (g1) and a premium game (x1).
 * detail() opens the screen for an id through the GAME_ID extra and idles so the sections fill.
 * entries() and values() read the section model directly, while ratingBar() lays out the
 * RecyclerView to reach a real bound view.
 */
package com.lorririo.retro

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.RatingBar
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.lorririo.gameserver.GameServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class GameDetailTest {
    private val db = """{"Entries":{
        "p1":{"Title":"Alpha Run","Publisher":"Pub A","Developer":"Dev A","Platform":"Atari 2600","Year":1983,
              "Genre":"Shooter","Description":"Fly up the river.","File":"alpha.a26"},
        "d1":{"Title":"Comet","Platform":"Atari Lynx","Url":"https://example.com/comet.lnx"},
        "g1":{"Title":"Drive","Platform":"Atari Lynx","Url":"https://drive.google.com/file/d/1"},
        "x1":{"Title":"Castle","Platform":"Atari 7800","Premium":true,"Url":"https://example.com/castle.a78"}}}"""

    @Before fun setUp() {
        // Null records mean no subscription, so x1, which is marked Premium, stays blocked.
        GameServer.sGet().setUserSubscriptions(null)
        GameServer.sGet().setDatabaseJson(db)
        // Writing alpha.a26 into the games folder makes p1 locally playable. mkdirs is needed
        // because the folder may not exist in a fresh test environment.
        File(GameList.sGet().gamesFolder, "alpha.a26").apply { parentFile!!.mkdirs() }.writeText("rom")
    }

    /**
     * idleFor advances the looper clock by 50 ms, so work posted with a short delay also runs, not
     * just work that is due now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    private fun detail(id: String): Activity_GameDetail =
        Robolectric.buildActivity(Activity_GameDetail::class.java, Intent().putExtra("GAME_ID", id)).setup().get().also { idle() }
    /**
     * fListSection is read by index through size() and get(), which turns the section into a plain
     * list for the assertions.
     */
    private fun Activity_GameDetail.entries() = (0 until fListSection.size()).map { fListSection.get(it) }
    private fun Activity_GameDetail.values() = entries().filterIsInstance<GameDetailEntry_NameValue>().map { it.fName + "=" + it.fValue }
    private fun Activity_GameDetail.ratingBar(): RatingBar {
        val rv = findViewById<RecyclerView>(R.id.recyclerview)!!
        // Without an explicit measure and layout, the RecyclerView has no size and binds no
        // children. An exact 1080×4000 area is tall enough to bind every entry, including the
        // rating row, and single() fails unless exactly one RatingBar is found.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<RatingBar>(R.id.detail_rating) }.single()
    }

    @Test fun detailShowsTitleFabIconPremiumAndEntries() {
        // Each id is paired with its expected FAB icon: play for the local file, download for a
        // URL, Drive for a Drive link, and the alert icon for the blocked premium game.
        for ((id, icon) in listOf("p1" to R.drawable.ic_play, "d1" to R.drawable.ic_cloud_download_24px, "g1" to R.drawable.google_drive, "x1" to R.drawable.alert_octagon_outline)) {
            val a = detail(id)
            assertEquals(GameList.sGet().getGameItem(id).mTitle, a.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)!!.title)
            // The id is passed as the assertion message, so a failure names the game whose icon
            // was wrong.
            assertEquals(id, icon, shadowOf(a.fFAB.drawable).createdFromResId)
            assertEquals(id == "x1", a.findViewById<View>(R.id.premium)!!.visibility == View.VISIBLE)
        }
        val a = detail("p1")
        // p1 has all six named fields, and they are expected in this fixed order.
        assertEquals(listOf("Publisher=Pub A", "Developer=Dev A", "Platform=Atari 2600", "Year=1983", "Genre=Shooter",
            "Description=Fly up the river."), a.values())
        // The sixth section entry must be a line break, and a rating entry must appear somewhere
        // among the sections.
        assertTrue(a.entries()[5] is GameDetailEntry_LineBreak && a.entries().any { it is GameDetailEntry_Rating })
        assertNotNull(a.findViewById<android.widget.ImageView>(R.id.poster)!!.drawable)
    }

    @Test fun userRatingIsStoredAndShownAgain_boundRatingIsNotWrittenBack() {
        GameList.sGet().setRating("p1", 3.0)
        // The change count is a snapshot taken before the screen opens. If binding the stored 3.0
        // into the bar had called setRating, the count would have moved.
        val count = GameList.sGet().entriesChangeCount
        val bar = detail("p1").ratingBar()
        assertEquals(3.0f, bar.rating)
        assertEquals(count, GameList.sGet().entriesChangeCount)    // binding wrote nothing back
        // One DPAD_RIGHT press on the focused bar raises it by one step. Going from 3.0 to 3.5
        // shows a step of 0.5, which is written straight into GameList.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(3.5, GameList.sGet().getGameItem("p1").mRating!!, 0.0)
        // A fresh screen reads the stored 3.5 back into its bar.
        assertEquals(3.5f, detail("p1").ratingBar().rating)
    }

    @Test fun screenFinishesWhenItsGameLeavesTheList() {
        val a = detail("d1")
        // Renaming the key d1 to d2 removes d1 from the catalog, and the open screen for d1 must
        // then finish itself.
        GameServer.sGet().setDatabaseJson(db.replace("\"d1\"", "\"d2\"")); idle()
        assertTrue(a.isFinishing)
    }

    @Test fun fabStartsPlayOrShowsTheProblem() {
        val a = detail("p1")
        // p1 has its ROM on disk, so the FAB starts Activity_Play with the same GAME_ID.
        a.fFAB.performClick()
        val play = shadowOf(a).nextStartedActivity
        assertEquals(Activity_Play::class.java.name, play.component!!.className)
        assertEquals("p1", play.getStringExtra("GAME_ID"))
        val x = detail("x1")
        // x1 is premium with no subscription, so the FAB starts nothing. It toasts exactly
        // GameList's problem text for x1, which mentions the subscription.
        x.fFAB.performClick()
        assertNull(shadowOf(x).nextStartedActivity)
        assertEquals(GameList.sGet().getProblem("x1"), ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowToast.getTextOfLatestToast().contains("subscription"))
    }

    @Test fun playStandInRecordsPlayAndActsOnTheAfterPlayMenu() {
        // Building Activity_Play is enough to record a latest-play time for the game.
        val p = Robolectric.buildActivity(Activity_Play::class.java, Intent().putExtra("GAME_ID", "p1")).setup().get()
        assertNotNull(GameList.sGet().getGameItem("p1").mLatestPlay)
        // menu() presses back, expects Activity_Play_After to be started for a result with soft
        // reset enabled, and then returns the given code as if the user had chosen it.
        fun menu(code: Int) {
            p.onBackPressedDispatcher.onBackPressed()
            val ask = shadowOf(p).nextStartedActivityForResult.intent
            assertEquals(Activity_Play_After::class.java.name, ask.component!!.className)
            assertTrue(ask.getBooleanExtra(Activity_Play_After.ENABLE_SOFT_RESET, false))
            shadowOf(p).receiveResult(ask, code, null)
        }
        menu(Activity_Play_After.kReturnCode_Resume)
        // Soft reset toasts its confirmation and keeps the play screen open; only Exit finishes
        // it.
        menu(Activity_Play_After.kReturnCode_SoftReset)
        assertEquals(p.getString(R.string.play_reset_done), ShadowToast.getTextOfLatestToast())
        assertFalse(p.isFinishing)
        menu(Activity_Play_After.kReturnCode_Exit)
        assertTrue(p.isFinishing)
        // After the session, the detail screen shows exactly one save entry and a "Last played"
        // row.
        val shown = detail("p1").entries()
        assertEquals(1, shown.filterIsInstance<GameDetailEntry_Save>().size)
        assertTrue(shown.any { it is GameDetailEntry_NameValue && it.fName == "Last played" })
    }
}
