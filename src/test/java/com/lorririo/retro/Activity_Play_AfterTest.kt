/*
 * Robolectric tests for the in-game menu activity. Each case starts it with boolean ENABLE_*
 * extras, clicks a button found by its label through the Compose rule, and checks the result code
 * the activity finishes with, or the intent it starts. Optional buttons are checked to be absent
 * when their extras are missing. The wrap-build case flips BuildConfig.WRAP and restores it in a
 * finally block so later tests see the default.
 */
package com.lorririo.retro

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorririo.retro.Activity_Play_After.Companion as A
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class Activity_Play_AfterTest {
    /**
     * An empty rule, because Robolectric launches the activity and the rule only finds and clicks
     * its Compose nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** Starts the menu with the given ENABLE_* extras, clicks [button], and hands back the finished activity. */
    private fun click(button: String, vararg enabled: String, absent: List<String> = emptyList()): Activity_Play_After {
        val intent = Intent(ApplicationProvider.getApplicationContext(), Activity_Play_After::class.java)
        // Each named extra is set to true; extras not named are left out.
        enabled.forEach { intent.putExtra(it, true) }
        val controller = Robolectric.buildActivity(Activity_Play_After::class.java, intent).setup()
        // Absence is checked before the click, while the menu is still showing.
        absent.forEach { compose.onNodeWithText(it).assertDoesNotExist() }
        compose.onNodeWithText(button).performClick()
        compose.waitForIdle()
        // The activity is taken through to destroy before it is returned, and isFinishing confirms
        // that the click closed it.
        controller.pause().stop().destroy()
        return controller.get().also { assertTrue(it.isFinishing) }
    }

    @Test
    fun buttonsFollowTheExtrasAndHandBackTheirCodes() {
        val optional = listOf("Restart Game", "Show Metapad", "Hide Metapad")
        // With no extras, none of the optional buttons appears.
        assertEquals(A.kReturnCode_Exit, shadowOf(click("Save & Exit", absent = optional)).resultCode)
        assertEquals(A.kReturnCode_ExitNoSave, shadowOf(click("Exit")).resultCode)
        assertEquals(A.kReturnCode_HardReset, shadowOf(click("Reboot Console")).resultCode)
        assertEquals(A.kReturnCode_SoftReset, shadowOf(click("Restart Game", A.ENABLE_SOFT_RESET)).resultCode)
        assertEquals(A.kReturnCode_Metapad_Show, shadowOf(click("Show Metapad", A.ENABLE_METAPAD_SHOW)).resultCode)
        assertEquals(A.kReturnCode_Metapad_Hide,
            shadowOf(click("Hide Metapad", A.ENABLE_METAPAD_HIDE, absent = listOf("Restart Game", "Show Metapad"))).resultCode)

        val settings = click("Settings\u2026")
        val started = shadowOf(settings).nextStartedActivity
        // The started intent is compared in URI form with the one the settings helper builds.
        assertEquals(Utils.sMakePrefsIntent_Settings(settings).toUri(0), started.toUri(0))
    }

    @Test
    fun wrapBuildHasNoSettings() {
        BuildConfig.WRAP = true
        try {
            click("Exit", absent = listOf("Settings\u2026"))
        } finally {
            // Reset even when the click fails, so other tests run with the default build flag.
            BuildConfig.WRAP = false
        }
    }
}
