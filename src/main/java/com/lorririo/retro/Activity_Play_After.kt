package com.lorririo.retro

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import com.lorririo.common.BaseActivity
import com.lorririo.common.aspectRatioWithBounds
import com.lorririo.retro.argonui.ArgonWrapper
import com.lorririo.retro.argonui.ButtonDescription
import com.lorririo.retro.argonui.Button_Stadium
import com.lorririo.retro.argonui.LocalLayoutInfo
import com.lorririo.retro.argonui.withArgonGradientRounded
import com.lorririo.retro.theming.Color_ButtonBorder
import kotlin.math.max

/**
 * Shows the post-game menu over a transparent window and reports the chosen action to whoever
 * started it through the activity result code, then closes.
 */
class Activity_Play_After : BaseActivity() {
    companion object {
        /**
         * Each result-returning button sets one of these codes before finishing, so the caller can
         * tell the actions apart by code alone.
         */
        val kReturnCode_Exit = 100
        val kReturnCode_ExitNoSave = 101
        val kReturnCode_Resume = 102
        val kReturnCode_SoftReset = 103
        val kReturnCode_HardReset = 104
        val kReturnCode_Metapad_Show = 106
        val kReturnCode_Metapad_Hide = 107
        
        /**
         * Boolean intent extra keys; a missing extra reads as false, which hides the matching
         * optional button.
         */
        val ENABLE_METAPAD_SHOW = "ENABLE_METAPAD_SHOW"
        val ENABLE_METAPAD_HIDE = "ENABLE_METAPAD_HIDE"
        val ENABLE_SOFT_RESET = "ENABLE_SOFT_RESET"
    }
     
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Make window transparent
        window.decorView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        
        // setResult runs before finish in every handler so the code is set when the activity
        // closes.
        val doSaveAndExit: () -> Unit = { setResult(kReturnCode_Exit); finish() }
        val doExitWithoutSave: () -> Unit = { setResult(kReturnCode_ExitNoSave); finish() }
        // Opens settings and closes without calling setResult, so the caller gets the default
        // RESULT_CANCELED rather than one of the codes above.
        val doSettings: () -> Unit = { startActivity(Utils.sMakePrefsIntent_Settings(this)); finish() }
        val doSoftReset: () -> Unit = { setResult(kReturnCode_SoftReset); finish() }
        val doHardReset: () -> Unit = { setResult(kReturnCode_HardReset); finish() }
        val doMetapadShow: () -> Unit = { setResult(kReturnCode_Metapad_Show); finish() }
        val doMetapadHide: () -> Unit = { setResult(kReturnCode_Metapad_Hide); finish() }
        
        setContent {
            ArgonWrapper {
                // The extras are read inside the composition; all three default to false when the
                // caller did not supply them.
                val EnableMetapadShow = intent.getBooleanExtra(ENABLE_METAPAD_SHOW, false)
                val EnableMetapadHide = intent.getBooleanExtra(ENABLE_METAPAD_HIDE, false)
                val EnableSoftReset = intent.getBooleanExtra(ENABLE_SOFT_RESET, false)
                
                // A null callback removes that button, so Settings is hidden when Utils.sIsWrap()
                // is true, and the soft reset and metapad buttons appear only when their extras
                // are true; save, exit and hard reset are always passed.
                Show_PlayAfter(
                    doSaveAndExit = doSaveAndExit,
                    doExitWithoutSave = doExitWithoutSave,
                    doSettings = if (Utils.sIsWrap()) null else doSettings,
                    doSoftReset = if (EnableSoftReset) doSoftReset else null,
                    doHardReset = doHardReset,
                    doMetapadShow = if (EnableMetapadShow) doMetapadShow else null,
                    doMetapadHide = if (EnableMetapadHide) doMetapadHide else null
                )
            }
        }
    }
}

/* This shows the menu of things the user
* can do when no game is running.
* Draw_PlayAfterButtons doesn't show the background. */

private const val theWidthInt = 610
private const val theHeightInt = 957

    /**
     * Passes six callbacks and a null metapad hide, so the preview draws six buttons.
     */
    @Composable
@Preview(name = "Activity_Play_After", widthDp = 200, heightDp = 100)
                          private fun Preview_Play_After() { /* Test harness */
        ArgonWrapper {
            Show_PlayAfter(
                doSaveAndExit = {},
                doExitWithoutSave = {},
                doSettings = {},
                doSoftReset = {},
                doHardReset = {},
                doMetapadShow = {},
                doMetapadHide = null,
            )
        }
    }

/**
 * Lays the buttons out as one weighted column whose height and proportions come from the button
 * count; an empty list yields only the two end spacers.
 */
@Composable
private fun Draw_PlayAfterButtons(// Draw the button array centered, without the background window
    buttonDescriptions: List<ButtonDescription> = listOf<ButtonDescription>()
)
{
    // Height of one weight unit when the column is not clamped by the screen.
    val rowSize = 48.dp

    /* weights: each button takes 1, the gaps between buttons 1/5, and each end 1/2 */
    val gapWeight = 1f / 5
    // The max(0, …) stops an empty list from giving a negative gap count; with 6 buttons this is 6
    // + 5 × 0.2 = 7.
    val buttonsWeight = buttonDescriptions.size * 1f + max(0, buttonDescriptions.size - 1) * gapWeight
    val halves = 2f
    val endWeight = 1f / halves
    // For 6 buttons, 7 + 0.5 + 0.5 = 8 weight units in all.
    val totalWeight = buttonsWeight + endWeight + endWeight

    /* never taller than the smaller screen dimension (less a margin) */
    val maxHeight = min(LocalLayoutInfo.current.smallerDim() - 12.dp, rowSize * totalWeight)
    val buttonBorderThickness = LocalLayoutInfo.current.buttonBorderThickness()

    // The ratio passed is 7 / totalWeight (0.875 for 6 buttons), so the column's proportions track
    // the button count, and the 24dp side padding is half a row unit.
    Column( // Arrange the buttons in a centered column, split with flex space.
        Modifier
            .heightIn(max = maxHeight)
            .aspectRatioWithBounds(7f / totalWeight)
            .padding(horizontal = rowSize / halves)
        ,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Adds a gap spacer only before the second and later buttons, so n buttons get n − 1 gaps,
        // matching the count used in buttonsWeight.
        var doneFirst = false
        Spacer(Modifier.weight(endWeight))

        for (button in buttonDescriptions) {
            if(doneFirst) Spacer(modifier = Modifier.weight(gapWeight))
            doneFirst = true

            // Each button takes one weight unit and is held to a single line of text.
            Button_Stadium(
                modifier = Modifier.weight(1f)
                , painter = button.painter
                , ignorePainter = button.ignorePainter
                , drawBorder = button.drawBorder
                , borderThickness = buttonBorderThickness
                , text = button.text
                , maxLines = 1
                , onClick = button.onClick
                , focusRequester = button.focusRequester
            )
        }
        // Matches the leading half-weight spacer, so the buttons sit centered vertically within
        // the column.
        Spacer(Modifier.weight(endWeight))
    }
}

/* draw combined "after" buttons */
@Composable
internal fun Show_PlayAfter( /* show the initial button laundry list */
    doSaveAndExit: (()->Unit)?,
    doExitWithoutSave: (()->Unit)?,
    doSettings: (()->Unit)?,
    doSoftReset: (()->Unit)?,
    doHardReset: (()->Unit)?,
    doMetapadShow: (()->Unit)?,
    doMetapadHide: (()->Unit)?
) {
    // The border colour fills the rounded background, the padding insets the content by the border
    // thickness, and the gradient's radius is reduced by that same thickness so its corners stay
    // inside the outer curve.
    val windowBorderThickness = LocalLayoutInfo.current.windowBorderThickness()
    val windowRoundedRadius = LocalLayoutInfo.current.windowRoundedRadius()
    Box(
        contentAlignment = Alignment.Center
        , modifier = Modifier
            .background(Color_ButtonBorder, RoundedCornerShape(windowRoundedRadius))
            .padding(windowBorderThickness)
            .withArgonGradientRounded(radius = windowRoundedRadius - windowBorderThickness)
    ) {
        /* every button shares the same blank painter */
        val blankButton = ButtonDescription(
            painter = painterResource(R.drawable.empty_vector),
            ignorePainter = true,
        )
        // Buttons appear in this fixed order: Save & Exit, Exit, Settings, Restart Game, Reboot
        // Console, Show Metapad, Hide Metapad, each with the shared blank painter and only its
        // text and click handler changed.
        Draw_PlayAfterButtons(
            buildList<ButtonDescription> {
                // Each button is added only when its callback is non-null; skipping one drops it
                // without leaving a gap, since the gaps are counted from the built list.
                if (doSaveAndExit != null)
                    blankButton.copy(
                        text = "Save & Exit",
                        onClick = doSaveAndExit,
                    ).let {
                        add(it)
                    }
                if (doExitWithoutSave != null)
                    blankButton.copy(
                        text = "Exit",
                        onClick = doExitWithoutSave,
                    ).let {
                        add(it)
                    }
                // Null when the activity runs under Utils.sIsWrap(), which leaves Settings out of
                // the list.
                if (doSettings != null) {
                    blankButton.copy(
                        text = "Settings\u2026",
                        onClick = doSettings,
                    ).let {
                        add(it)
                    }
                }
                // Present only when the caller set the soft reset extra to true.
                if (doSoftReset != null)
                    blankButton.copy(
                        text = "Restart Game",
                        onClick = doSoftReset,
                    ).let {
                        add(it)
                    }
                // Always non-null from the activity, so Reboot Console is always shown there.
                if (doHardReset != null)
                    blankButton.copy(
                        text = "Reboot Console",
                        onClick = doHardReset,
                    ).let {
                        add(it)
                    }
                // The show and hide metapad entries are independent, so a caller that enables both
                // extras gets both buttons.
                if (doMetapadShow != null)
                    blankButton.copy(
                        text = "Show Metapad",
                        onClick = doMetapadShow,
                    ).let {
                        add(it)
                    }
                if (doMetapadHide != null)
                    blankButton.copy(
                        text = "Hide Metapad",
                        onClick = doMetapadHide,
                    ).let {
                        add(it)
                    }
            }
        )
    }
}
