/*
 * Draws a five-star rating on a Canvas, sizing each star from the bar's width, and reports the
 * rating to accessibility as progress in the range 0 to 5.
 */
package com.lorririo.retro.catalogui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics

/**
 * Also sets the 5:1 aspect ratio, so each star cell is square.
 */
private const val kStars = 5

/**
 * A row of [kStars] stars showing [initialRating] (0..5): each star is [backGroundDrawable], tinted
 * where the rating reaches it and covered by [forGroundDrawable] as far as it reaches (half a star for .5).
 */
@Composable
fun RatingBar(modifier: Modifier = Modifier,
              initialRating: Float,
              backGroundDrawable: Painter,
              forGroundDrawable: Painter,
              activeBackGroundColor: Color,
              activeForeGroundColor: Color) {
    Canvas(modifier = modifier
        .aspectRatio(kStars.toFloat())
        .semantics { progressBarRangeInfo = ProgressBarRangeInfo(initialRating, 0f..kStars.toFloat()) }
    ) {
        // Each star gets an equal slice of the width at full height.
        val starSize = Size(size.width / kStars, size.height)
        for (i in 0 until kStars) {
            translate(left = i * starSize.width) {
                // A rating of 3.5 gives fill 1 for stars 0 to 2, 0.5 for star 3, and 0 for star 4
                // (its -0.5 is clamped up to 0).
                val fill = (initialRating - i).coerceIn(0f, 1f)
                with(backGroundDrawable) {
                    // The background is always drawn, and is tinted whenever any part of the star
                    // is filled.
                    draw(starSize, colorFilter = if (fill > 0f) ColorFilter.tint(activeBackGroundColor) else null)
                }
                if (fill > 0f) {
                    // Clipping to fill times the width shows only the left part of the foreground,
                    // for example its left half at 0.5.
                    clipRect(right = starSize.width * fill) {
                        with(forGroundDrawable) { draw(starSize, colorFilter = ColorFilter.tint(activeForeGroundColor)) }
                    }
                }
            }
        }
    }
}
