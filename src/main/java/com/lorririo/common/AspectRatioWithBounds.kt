/*
 * A layout modifier that settles on one width, derives the height from it, and measures and places
 * the child at exactly that size in the top-left corner.
 */
package com.lorririo.common

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

/**
 * Keeps width/height == ratio at the largest size that fits inside both the width and the height
 * bounds (an unbounded side is left to the other one).
 */
fun Modifier.aspectRatioWithBounds(ratio: Float): Modifier = layout { measurable, constraints ->
    var width = constraints.maxWidth
    if (constraints.hasBoundedHeight)
        // The height bound becomes a width bound here: maxHeight 300 with ratio 16/9 allows 533,
        // so a 1000-wide bound shrinks to 533. An infinite maxWidth always loses this comparison.
        width = minOf(width, (constraints.maxHeight * ratio).roundToInt())
    if (width == Constraints.Infinity) width = constraints.minWidth
    // Continuing the example, 533 / (16/9) rounds to 300. The clamp keeps the height inside the
    // incoming bounds.
    val height = (width / ratio).roundToInt().coerceIn(constraints.minHeight, constraints.maxHeight)
    val placeable = measurable.measure(Constraints.fixed(width, height))
    layout(width, height) { placeable.place(0, 0) }
}
