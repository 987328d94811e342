/*
 * Renders a scrollable grid of game tiles with Jetpack Compose. Draw_GameItems lays out an
 * adaptive LazyVerticalGrid keyed by gameId and hands each GameItem to Draw_GameItemOuter. That
 * wrapper owns a remembered interaction source, animates a scale from its focused state, and adds
 * a rounded white border and a higher zIndex while focused. Draw_GameItem draws the tile itself: a
 * square image with an optional recommended badge, platform icon and rating stars, then three
 * marquee lines for title, developer/publisher and last played. getGameItems and the preview build
 * 40 sample items to show the grid.
 */
package com.lorririo.retro.catalogui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.lorririo.common.CommonUtils
import com.lorririo.retro.GameItem
import com.lorririo.retro.Image_GameInList
import com.lorririo.retro.R
import com.lorririo.retro.Utils_GameStuff
import com.lorririo.retro.argonui.ArgonWrapper
import com.lorririo.retro.argonui.LocalLayoutInfo
import com.lorririo.retro.argonui.kFocusScaleFactor
import com.lorririo.retro.theming.RatingStar

/**
 * Display grids of [GameItem]s.
 */

private const val TAG = "catalogui"

@Composable
private fun Draw_GameItem(modifier: Modifier = Modifier,
                          gameItem: GameItem,
                          focused: Boolean = false) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // aspectRatio(1.0f) makes the image area a square as tall as the column is wide, so
            // the badges aligned to BottomStart, BottomEnd and BottomCenter overlay the image's
            // lower edge.
            Box(modifier = Modifier
                .aspectRatio(1.0f)
            ) {
                /*
                Image_GameInList sets this flag through its callback; the platform badge is
                only drawn once it is set. Keeping it in a remembered MutableState lets the
                change made from the callback trigger a recomposition.
                 */
                var bOnceFocused : MutableState<Boolean> = remember { mutableStateOf(false) }
                Image_GameInList(
                    modifier = Modifier.fillMaxSize().align(alignment = Alignment.Center),
                    item = gameItem,
                    bOnceFocused = { onceFocused : Boolean -> bOnceFocused.value = onceFocused })
                // Any positive mRecommended shows the badge, e.g. 1.0 in the sample data; zero or
                // negative hides it.
                if (gameItem.mRecommended > 0.0) {
                    Image(
                        modifier = Modifier
                            .fillMaxWidth(0.15f)
                            .align(alignment = Alignment.BottomStart),
                        painter = painterResource(R.drawable.ic_baseline_verified_24),
                        contentDescription = null
                    )
                }
                if (bOnceFocused.value) {
                    // A returned id of 0 is treated as no icon for the platform, and nothing is
                    // drawn.
                    val platformIconId = Utils_GameStuff.sGetRawIconIdFromPlatform(gameItem.mPlatform)
                    if (platformIconId != 0) {
                        Image(
                            modifier = Modifier
                                .fillMaxWidth(0.2f)
                                .align(alignment = Alignment.BottomEnd),
                            painter = painterResource(platformIconId),
                            contentDescription = null
                        )
                    }
                }
                /*
                Rating bar showing the game's rating as stars.
                 */
                if (gameItem.mRating != null) {
                    // mRating is a mutable property, so the null check above does not smart-cast
                    // it and it is read again with !!; the sample value 3.5 arrives as 3.5f.
                    RatingBar(
                        modifier = Modifier
                            .align(alignment = Alignment.BottomCenter)
                            .fillMaxWidth(0.55f),
                        initialRating = gameItem.mRating!!.toFloat(),
                        backGroundDrawable = painterResource(R.drawable.star_background),
                        forGroundDrawable = painterResource(R.drawable.star_foreground),
                        activeBackGroundColor = RatingStar,
                        activeForeGroundColor = RatingStar
                    )
                }
            }
            MarqueeText(
                text = gameItem.mTitle,
                style = MaterialTheme.typography.caption.copy(textAlign = TextAlign.Center)
            )
            /* Show developer and publisher, or only one of them when they're the same or one is missing. */
            val allPubs = if (!CommonUtils.sIsNullOrEmpty(gameItem.mDeveloper) && gameItem.mDeveloper != gameItem.mPublisher) {
                if (!CommonUtils.sIsNullOrEmpty(gameItem.mPublisher))
                    gameItem.mDeveloper + '/' + gameItem.mPublisher
                else
                    gameItem.mDeveloper
            }
            else
                gameItem.mPublisher ?: ""
            MarqueeText(
                text = allPubs,
                style = MaterialTheme.typography.caption.copy(textAlign = TextAlign.Center)
            )
            // A null last-played string is shown as an empty line, so every tile keeps three text
            // rows.
            MarqueeText(
                text = Utils_GameStuff.sGetLastPlayedString(gameItem) ?: "",
                style = MaterialTheme.typography.caption.copy(textAlign = TextAlign.Center)
            )
        } // end column
    } // end box
}



/**
 * A focusable game item that scales up and gets a border while focused.
 */
@Composable
internal fun Draw_GameItemOuter(
    modifier: Modifier = Modifier,
    gameItem: GameItem,
    onClick: (() -> Unit)? = null
) {
    // The same remembered source is given to focusable and to collectIsFocusedAsState, so the
    // focused flag follows this tile's own focus and survives recomposition.
    val interactionSource = remember {
        androidx.compose.foundation.interaction.MutableInteractionSource()
    }
    val focused: Boolean by interactionSource.collectIsFocusedAsState()
    // Visually indicate state changes using transition
    val transition = updateTransition(focused)
    // When focus changes, the scale animates between 1.0 and kFocusScaleFactor() instead of
    // jumping.
    val scale by transition.animateFloat(label = "FloatAnimation") { state ->
        if (state) kFocusScaleFactor() else 1.0f
    }
    // clickable is added only when a callback exists, so tiles without one are focusable but not
    // clickable. Because the border comes after graphicsLayer, it is drawn inside the scaled layer
    // and grows with the tile. zIndex(1f) keeps the enlarged focused tile on top of its
    // neighbours.
    Draw_GameItem(modifier = modifier
        .focusable(interactionSource = interactionSource)
        .then(if(onClick == null) Modifier else Modifier.clickable(onClick = onClick))
        .graphicsLayer(scaleX = scale, scaleY = scale)
        .then(if (!focused) Modifier else Modifier.withArgonFocusBorder().zIndex(1f)),
        gameItem = gameItem,
        focused = focused)
}

/**
 * Draw a grid of [GameItem]s.
 */
@Composable
fun Draw_GameItems(modifier: Modifier = Modifier,
                   gameItems: List<GameItem>,
                   onClickGameItem: ((String) -> Unit)? = null
) {
    // GridCells.Adaptive fits as many columns of at least 100dp as the width allows. For example,
    // at 420dp the 4dp padding on each side leaves 412dp, and (412 + 4) / (100 + 4) gives 4
    // columns that stretch to share the space.
    val cellSizeDpOfOneGameItem = 100.dp
    val kGridPadding = 4.dp
    LazyVerticalGrid (
        columns = GridCells.Adaptive(cellSizeDpOfOneGameItem),
        modifier = modifier,
        contentPadding = PaddingValues(kGridPadding, kGridPadding),
        verticalArrangement = Arrangement.spacedBy(kGridPadding),
        horizontalArrangement = Arrangement.spacedBy(kGridPadding) )
    {
        // Keying by gameId keeps each tile's remembered state, such as its once-focused flag and
        // interaction source, with the same game when the list changes. Keys in a lazy grid must
        // be unique, so a repeated gameId is rejected at runtime.
        items(gameItems, key = { game -> game.gameId }) { item ->
            Draw_GameItemOuter(gameItem = item,
                onClick = if (onClickGameItem == null) null else { -> onClickGameItem(item.gameId) })
        }
    }
}

// =========================================================================================
// Preview stuff
// =========================================================================================

/**
 * Make up a list of [GameItem]s for previewing our list.
 *
 * @param[isDemoMode] If true, the items get no last-played time.
 */
internal fun getGameItems(isDemoMode: Boolean = false): List<GameItem> =
    (1..40).map {
        // Keys run from "SomeKey1" to "SomeKey40", and the publisher number matches, so each
        // sample tile is distinct.
        GameItem.sMake("SomeKey" + it).apply {
            mTitle = "Game Title"
            mPublisher = "Publisher $it"
            mPlatform = "Atari Lynx"
            if (!isDemoMode)
                mLatestPlay = 1667759754.0 // Used in last played string.
            mRecommended = 1.0
            mRating = 3.5
        }
    }


@Composable
@Preview(showBackground = true)
private fun Preview_GameItems() {
    ArgonWrapper {
        ArgonWrapper {
            Draw_GameItems(
                gameItems = getGameItems(),
                onClickGameItem = { unused -> })
        }
    }
}

@Composable
private fun Modifier.withArgonFocusBorder(thickness: Dp = LocalLayoutInfo.current.buttonBorderThickness()) =
    drawWithContent {
        val strokeWidthPx = thickness.toPx()
        drawContent()
        drawRoundRect(
            color = Color.White,
            size = size,
            cornerRadius = CornerRadius(x = 3 * strokeWidthPx),
            style = Stroke(width = strokeWidthPx)
        )
    }
