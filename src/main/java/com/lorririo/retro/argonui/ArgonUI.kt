/*
 * Provides the shared Compose layout pieces for the Argon screens. ArgonWrapper reads the screen
 * size in dp and any separating fold, then provides LayoutInfo (from the smaller dimension) and
 * ScreenConfiguration (posture and panel size) as composition locals inside Theme_Argon. The
 * kUnits-based sizes and the two buttons read these locals, so everything scales with the smaller
 * screen side: 360dp gives a unit of 1dp. Gradient modifiers paint the two theme gradient colours
 * in either order.
 */
package com.lorririo.retro.argonui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.animation.animateColor
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.times
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import com.lorririo.retro.AutoSizeText
import com.lorririo.retro.theming.ArgonOrange
import com.lorririo.retro.theming.Color_ButtonBorder
import com.lorririo.retro.theming.Theme_Argon
import com.lorririo.retro.theming.kColorGradientEnd
import com.lorririo.retro.theming.kColorGradientStart
import com.lorririo.retro.theming.kColor_White

/** Sizes that follow the smaller dimension of the screen (360dp gives the base sizes). */
class LayoutInfo(private val fSmallerDim: Dp) {
    fun smallerDim(): Dp = fSmallerDim
    /**
     * At 360dp these give 2dp, 4dp, 8dp and 15dp; on a 720dp screen each doubles.
     */
    fun buttonBorderThickness(): Dp = fSmallerDim / 180
    fun windowBorderThickness(): Dp = fSmallerDim / 90
    fun roundedRadius(): Dp = fSmallerDim / 45
    fun windowRoundedRadius(): Dp = fSmallerDim / 24
}

/**
 * Used when no ArgonWrapper provides a value, which yields the base sizes; being static, a new
 * provided value recomposes the whole subtree.
 */
val LocalLayoutInfo = staticCompositionLocalOf { LayoutInfo(360.dp) }

/** The order of the entries is the order the subscription layout branches on. */
enum class DevicePosture {
    Wide,       // one screen, wider than tall
    Tall,       // one screen, taller than wide
    Laptop,     // two panels one above the other, each wider than tall
    Tabletop,   // two panels one above the other, each taller than wide
    BookSquat,  // two panels side by side, each wider than tall
    Book,       // two panels side by side, each taller than wide
}

/**
 * PanelWidth and PanelHeight describe one panel, which is half the screen when a fold splits it.
 */
class ScreenConfiguration(val DevicePosture: DevicePosture, val PanelWidth: Dp, val PanelHeight: Dp)

val LocalScreenConfiguration = staticCompositionLocalOf { ScreenConfiguration(DevicePosture.Tall, 360.dp, 640.dp) }

/** A fold that splits the screen makes two panels; without one the panel is the whole screen. */
private fun sScreenConfiguration(width: Dp, height: Dp, fold: FoldingFeature?) = when (fold?.orientation) {
    // A horizontal fold halves the height: an 800x1200dp screen gives 800x600 panels, and since
    // 800 > 600 the posture is Laptop.
    FoldingFeature.Orientation.HORIZONTAL ->
        ScreenConfiguration(if (width > height / 2) DevicePosture.Laptop else DevicePosture.Tabletop, width, height / 2)
    // A vertical fold halves the width: a 1600x900dp screen gives 800x900 panels, and since 800 <
    // 900 the posture is Book.
    FoldingFeature.Orientation.VERTICAL ->
        ScreenConfiguration(if (width / 2 > height) DevicePosture.BookSquat else DevicePosture.Book, width / 2, height)
    else -> ScreenConfiguration(if (width > height) DevicePosture.Wide else DevicePosture.Tall, width, height)
}

/**
 * Follows the ContextWrapper chain down to the Activity, or returns null when the chain ends
 * without one.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

@Composable
private fun rememberSeparatingFold(): FoldingFeature? {
    // With no Activity there is no window layout info, so the screen is treated as unfolded.
    val activity = LocalContext.current.findActivity() ?: return null
    // remember(activity) keeps one flow across recompositions; collection starts at null, so the
    // first frames lay out as unfolded until the layout info arrives.
    val layoutInfo by remember(activity) { WindowInfoTracker.getOrCreate(activity).windowLayoutInfo(activity) }.collectAsState(null)
    // Only folds that separate the screen count, and the first one found is used.
    return layoutInfo?.displayFeatures?.filterIsInstance<FoldingFeature>()?.firstOrNull { it.isSeparating }
}

@Composable
fun ArgonWrapper(content: @Composable () -> Unit) {
    val configuration = LocalConfiguration.current
    val width = configuration.screenWidthDp.dp
    val height = configuration.screenHeightDp.dp
    Theme_Argon {
        CompositionLocalProvider(
            LocalLayoutInfo provides LayoutInfo(min(width, height)),
            LocalScreenConfiguration provides sScreenConfiguration(width, height, rememberSeparatingFold()),
            content = content
        )
    }
}

@Composable
fun kFocusScaleFactor(): Float = 1.1f

/**
 * The smaller dimension divided by 360: on a 540dp screen the unit is 1.5dp, so kThin is 6dp,
 * kThick 24dp and kBannerHeight 120dp.
 */
@Composable
fun kUnits(): Dp = LocalLayoutInfo.current.smallerDim() / 360

@Composable
fun kThin(): Dp = 4 * kUnits()

@Composable
fun kThick(): Dp = 16 * kUnits()

@Composable
fun kBannerHeight(): Dp = 80 * kUnits()

@Composable
fun kTextStyle(): TextStyle = MaterialTheme.typography.body1.copy(color = kColor_White)

/**
 * Runs from the start colour at the top to the end colour at the bottom; the Bottom and Right
 * variants swap the colours.
 */
private val kArgonGradient = Brush.verticalGradient(listOf(kColorGradientStart, kColorGradientEnd))

fun Modifier.withArgonGradient(shape: Shape = RectangleShape): Modifier = background(kArgonGradient, shape)

fun Modifier.withArgonGradientRounded(radius: Dp): Modifier = withArgonGradient(RoundedCornerShape(radius))

fun Modifier.withArgonGradientBottom(): Modifier =
    background(Brush.verticalGradient(listOf(kColorGradientEnd, kColorGradientStart)))

fun Modifier.withArgonGradientRight(): Modifier =
    background(Brush.horizontalGradient(listOf(kColorGradientEnd, kColorGradientStart)))

/**
 * Holds the same options as Button_Stadium's parameters.
 */
data class ButtonDescription(
    val painter: Painter,
    val ignorePainter: Boolean = false,
    val drawBorder: Boolean = true,
    val text: String = "",
    val onClick: (() -> Unit)? = null,
    val focusRequester: FocusRequester? = null,
)

/** A pill-shaped button: optional icon, then the text; grows by kFocusScaleFactor() while focused. */
@Composable
fun Button_Stadium(
    modifier: Modifier = Modifier,
    painter: Painter,
    ignorePainter: Boolean = false,
    drawBorder: Boolean = true,
    borderThickness: Dp,
    text: String,
    maxLines: Int = 1,
    onClick: (() -> Unit)?,
    focusRequester: FocusRequester? = null,
) {
    // 50 percent corners make both ends semicircular.
    val shape = RoundedCornerShape(50)
    var focused by remember { mutableStateOf(false) }
    // Scale comes first, so the border and the padding grow with the button when it is focused.
    Row(
        modifier = modifier
            .scale(if (focused) kFocusScaleFactor() else 1f)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .then(if (drawBorder) Modifier.border(borderThickness, Color_ButtonBorder, shape) else Modifier)
            .withArgonGradient(shape)
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(horizontal = 6 * borderThickness, vertical = 2 * borderThickness),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        if (!ignorePainter)
            // The icon is a square as tall as the row.
            Image(painter, null, Modifier.fillMaxHeight().aspectRatio(1f))
        // The text takes the width left after the icon.
        AutoSizeText(Modifier.weight(1f), maxLines, true, TextStyle(textAlign = TextAlign.Center), text)
    }
}

/** A rounded-corner button; animate makes its border pulse (a problem that wants the user's attention). */
@Composable
fun Button_RoundCorners(
    modifier: Modifier = Modifier,
    text: String,
    maxLines: Int = 1,
    onClick: (() -> Unit)?,
    borderThickness: Dp,
    roundedRadius: Dp,
    animate: Boolean = false,
) {
    val shape = RoundedCornerShape(roundedRadius)
    // The infinite transition exists only when animate is true; tween(800) with Reverse fades to
    // orange and back over 1.6 seconds.
    val borderColor = if (!animate) Color_ButtonBorder else rememberInfiniteTransition(label = "border")
        .animateColor(Color_ButtonBorder, ArgonOrange, infiniteRepeatable(tween(800), RepeatMode.Reverse), label = "border").value
    Box(
        modifier = modifier
            .border(borderThickness, borderColor, shape)
            .withArgonGradient(shape)
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(2 * borderThickness),
        contentAlignment = Alignment.Center
    ) {
        AutoSizeText(Modifier, maxLines, true, TextStyle(textAlign = TextAlign.Center), text)
    }
}
