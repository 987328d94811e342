package com.lorririo.retro

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.lorririo.retro.argonui.Button_RoundCorners
import com.lorririo.retro.argonui.LocalLayoutInfo
import com.lorririo.retro.argonui.kTextStyle

private const val theWidthInt = 610
private const val theHeightInt = 957

/**
 * Same text as the wide variant, but with a forced line break.
 */
const val kKeepYourEarlyAdopter = "Keep your early adopter pricing for as\n long as you keep your subscription!"
const val kKeepYourEarlyAdopterWide = "Keep your early adopter pricing for as long as you keep your subscription!"

private val kShowDebugStuff = false

/**
 * The first %s takes the sku and the second the package name.
 */
private const val PLAY_STORE_SUBSCRIPTION_DEEPLINK_URL =
    "https://play.google.com/store/account/subscriptions?sku=%s&package=%s"
private const val PLAY_STORE_SUBSCRIPTION_URL =
    "https://play.google.com/store/account/subscriptions"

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
    subscriptionTitle: String,
    message: String
) {
    val baseStyle = kTextStyle()
    val normalStyle = baseStyle.copy(fontWeight = FontWeight.Normal)
    val boldStyle = baseStyle.copy(fontWeight = FontWeight.Bold)

    // Text takes 0.55 and the button column 0.40 of the width, leaving a 0.05 gap between them.
    // With no buttons the text spans the full width.
    val buttonWidthFraction = if (mainClick != null || changeClick != null) {
        0.55f  // leave room for the buttons
    } else {
        1.0f  // no buttons
    }

    Box(modifier = modifier
        .focusable(mainClick == null && changeClick == null) // focusable only when there is no button to focus
        .fillMaxWidth(buttonWidthFraction)
        .align(Alignment.CenterStart)) {
        // Title is held to one bold line, and the "\n" part at quarter size acts as a small spacer
        // before the message.
        AutoSizeText(
            parts = listOf(
                AutoSizeTextPart(lines = 1, style = boldStyle, text = subscriptionTitle),
                AutoSizeTextPart(lines = 1, sizeFraction = 0.25f, text = "\n"),
                AutoSizeTextPart(style = normalStyle, sizeFraction = 0.9f, text = message)
            )
        )
    }
    // Read once so both buttons share the same border and corner size.
    val buttonBoarderSize = LocalLayoutInfo.current.buttonBorderThickness()
    val roundedCornerSize = LocalLayoutInfo.current.roundedRadius()

    // This column is composed even with no buttons; it just stays empty.
    Box(
        modifier = Modifier
            .fillMaxWidth(0.40f)
            .fillMaxHeight()
            .align(Alignment.CenterEnd)
    ) {
        if (mainClick != null) {
            // With both buttons, each is 0.45 high, pinned top and bottom, leaving 0.10 between
            // them. A lone button is 0.65 high and centred vertically.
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
                boarderSize = buttonBoarderSize,
                roundedCornerSize = roundedCornerSize,
                animate = mainIsProblem)
        }

        if (changeClick != null) {
            // Mirrors the main button's rule, so the pair stays symmetric whichever one is absent.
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
                boarderSize = buttonBoarderSize,
                roundedCornerSize = roundedCornerSize,
                animate = changeIsProblem)
        }
    }
}
