/*
 * Compose tests of the catalog a wrap build shows. startWrapCatalog loads the test games, sets
 * BuildConfig.WRAP and goes through the front door to the hosted Fragment_Catalog_Wrap. tearDown
 * clears the flag and closes the screens. painters tells placeholder art, downloaded box art and
 * the badge apart in a game's cell.
 */
package com.lorririo.retro

import android.net.Uri
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lorririo.retro.catalogui.Fragment_Catalog_Wrap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WrapCatalogTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<App>()

    @After
    fun tearDown() {
        // Put back so that tests running after this one don't see a wrap build.
        BuildConfig.WRAP = false
        closeScreens()
    }

    /** A wrap build's launcher, signed in, up to the catalog. */
    private fun startWrapCatalog(): Fragment_Catalog_Wrap {
        makeTestGames()
        // Set before the front door starts, so the launch already sees a wrap build.
        BuildConfig.WRAP = true
        val frontDoor = Robolectric.buildActivity(Activity_FrontDoor::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val catalog: Fragment_Catalog_Wrap = hostFragment(shadowOf(frontDoor).nextStartedActivity)
        rule.waitForIdle()
        return catalog
    }

    /** The kinds of painter drawn in the grid cell of the game titled [title], in order. */
    private fun painters(title: String): String {
        val text = rule.onNodeWithText(title, useUnmergedTree = true).fetchSemanticsNode().layoutInfo
        @Suppress("UNCHECKED_CAST") // a layout node's children are not public API
        fun walk(n: LayoutInfo): String = n.getModifierInfo().joinToString { it.modifier.toString() } +
            (n.javaClass.getMethod("getChildrenInfo").invoke(n) as List<LayoutInfo>).joinToString { walk(it) }
        // Goes up two layout levels from the title text to its cell and joins every modifier's
        // text below it, depth first. It then keeps each word ending in Painter; a placeholder
        // with the badge on top gives "ColorPainter, BitmapPainter".
        return Regex("\\w*Painter\\b").findAll(walk(text.parentInfo!!.parentInfo!!)).joinToString { it.value }
    }

    @Test
    fun wrapCatalog_showsEachGameAndOpensItsDetail() {
        val catalog = startWrapCatalog()
        // Alpha shows developer/publisher. Beta, whose developer is its publisher, and Gamma,
        // which has no developer, show the publisher alone.
        rule.onNodeWithText("Dev A/Pub A").assertExists()
        rule.onNodeWithText("Pub B").assertExists()
        rule.onNodeWithText("Pub C").assertExists()
        rule.onNodeWithText(Utils_GameStuff.sGetLastPlayedString(GameList.sGet().getGameItem("g3"))).assertExists()
        // The verified badge (a drawable) over the placeholder art for Alpha only.
        assertEquals("ColorPainter, BitmapPainter", painters("Alpha"))
        assertEquals("ColorPainter", painters("Gamma"))
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(5f, 0f..5f)), useUnmergedTree = true).assertExists()
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(4f, 0f..5f)), useUnmergedTree = true).assertExists()

        rule.onNodeWithText("Beta").performClick()
        val started = shadowOf(catalog.requireActivity()).nextStartedActivity
        assertEquals(Activity_GameDetail::class.java.name, started.component!!.className)
        assertEquals("g2", started.getStringExtra("GAME_ID"))
    }

    @Test
    fun boxArt_addressCachedAfterLookup_missingObjectKeepsPlaceholder() {
        val art = File(context.filesDir, "firebase_storage/boxart/g1.png")
        art.parentFile!!.mkdirs()
        // Puts g1's box art at the storage object boxart/g1.png; g2 gets none.
        art.writeBytes(context.resources.openRawResource(R.drawable.icon_goto_all).readBytes())
        startWrapCatalog()
        // The download URL, here the file's own address, is cached under the object name. g2's
        // lookup fails and caches nothing. Lookups answer through main-looper posts, which
        // startWrapCatalog has already drained.
        assertEquals(Uri.fromFile(art).toString(), App.sGetPrefs().getString("g1.png", null))
        assertNull(App.sGetPrefs().getString("g2.png", null))
        // Alpha's downloaded art replaces the placeholder, and the badge still follows it; Beta
        // keeps the placeholder.
        assertEquals("AsyncImagePainter", painters("Alpha").substringBefore(","))
        assertEquals("ColorPainter", painters("Beta"))
    }
}
