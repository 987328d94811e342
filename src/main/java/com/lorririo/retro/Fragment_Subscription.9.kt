package com.lorririo.retro

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.lorririo.retro.argonui.kTextStyle
import com.lorririo.retro.argonui.kThick
import com.lorririo.retro.argonui.kThin
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Picks the left-hand text by whether any subscription is live.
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
    // A single newline at half width renders as a blank row; the same instance is reused wherever
    // a gap is needed.
    val spacerLine = AutoSizeTextLine(maxLines = 1, widthFraction = 0.5f, text = "\n")

    // A non-null comp takes precedence, so the early adopter line appears only for non-comp
    // subscribers.
    val headerLine = if (subscriptionsSummary.comp != null) {
        AutoSizeTextLine(
            maxLines = 1, softWrap = true, style = boldStyle,
            text = "Your complementary subscription includes:"
        )
    } else {
        if (subscriptionsSummary.showKeepEarlyAdopter()) {
            // Added before the header because the header is appended only after this expression,
            // giving badge, gap, then header.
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
    if (subscriptionsSummary.hasMultipleUncancelledSubscriptions()) {
        // Two gaps separate the warning from the feature list.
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

@Composable
private fun Show_ProcessingGoogleSubscriptionChanges() {
    Show_StatusText(
        text = "Google is processing subscription changes"
    )
    // Gap of kThick between the status text and a square indicator of twice kThick per side.
    Spacer(Modifier.height(kThick()))
    CircularProgressIndicator(
        modifier = Modifier
            .requiredSize(kThick() * 2f, kThick() * 2f)
    )
}

@Composable
private fun Show_StatusText(text: String) {
    // One line at 80% width, with height capped at three times kThin.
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
    // A new formatter per call, since SimpleDateFormat keeps mutable state; it uses the default
    // locale and time zone.
    val formatter: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z")
    if (millis == nowMillis) {
        return formatter.format(Date(millis))
    }
    // The suffix is nowMillis minus millis in whole seconds, truncated toward zero: a time 5,500
    // ms before now gives "(5)", and a future time gives a negative number.
    return "${formatter.format(Date(millis))} (${(nowMillis - millis) / 1000})"
}

private fun millisAsUserVisibleDate(millis: Long, nowMillis: Long): String {
    // Long date with short time, in the default locale.
    return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(Date(millis))
}

/**
 * true maps to 1, false to 0.
 */
fun Boolean.toInt(): Int = if (this) 1 else 0
