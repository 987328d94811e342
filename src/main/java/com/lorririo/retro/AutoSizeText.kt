/*
 * Fits text to its box by searching for the largest font size at which every line fits, then draws
 * the lines centred at that size. The search measures candidate sizes with a TextMeasurer inside
 * BoxWithConstraints and caches the result per set of lines, styles, constraints and density. The
 * single-string overload wraps one line. verticalFadingEdge is a separate drawing modifier for
 * scrolling content.
 */
package com.lorririo.retro

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.lorririo.retro.argonui.kTextStyle

/**
 * One line (or block of lines) of an [AutoSizeText]. weight scales its font size against the
 * other lines; widthFraction is the part of the width it may take. Trailing newlines are dropped,
 * so "\n" is a blank line.
 */
data class AutoSizeTextLine(
    val text: String,
    val style: TextStyle = TextStyle.Default,
    val maxLines: Int = 1,
    val softWrap: Boolean = true,
    val weight: Float = 1f,
    val widthFraction: Float = 1f,
)

/**
 * Draws the lines at the largest font size (times each line's weight) at which every line stays
 * within its width and maxLines and all of them together within the height.
 */
@Composable
fun AutoSizeText(modifier: Modifier = Modifier, lines: List<AutoSizeTextLine>) {
    /**
     * One measurer is reused for every trial size.
     */
    val measurer = rememberTextMeasurer()
    // the line height follows the font size (a fixed one would not shrink)
    val styles = lines.map { kTextStyle().merge(it.style).copy(lineHeight = TextUnit.Unspecified) }
    val density = LocalDensity.current
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // The keys include constraints and density, so a resize or a density change reruns the
        // search. Each of the twelve trials measures every line.
        val size = remember(lines, styles, constraints, density) {
            fun fits(size: Float): Boolean {
                var height = 0
                lines.forEachIndexed { i, line ->
                    val width = if (constraints.hasBoundedWidth) (constraints.maxWidth * line.widthFraction).toInt() else Constraints.Infinity
                    // Each line's width is its share of the box: 300 px with widthFraction 0.5
                    // gives 150. An unbounded box gives Infinity, so the width can never overflow.
                    val result = measurer.measure(line.text.trimEnd('\n'), styles[i].copy(fontSize = (size * line.weight).sp),
                        TextOverflow.Clip, line.softWrap, line.maxLines, Constraints(maxWidth = width))
                    // With Clip, overflow means the text ran past the width or past maxLines, so
                    // this size is too big.
                    if (result.hasVisualOverflow) return false
                    height += result.size.height
                }
                // An unbounded maxHeight is Constraints.Infinity, so only widths and line counts
                // limit the size in that case.
                return height <= constraints.maxHeight
            }
            // low is never measured, so 1sp is returned even when nothing fits.
            var low = 1f
            // No font taller than the box can fit, so the box height in sp is the ceiling: 480 px
            // at density 2 and font scale 1 gives 240sp.
            var high = if (constraints.hasBoundedHeight) with(density) { constraints.maxHeight.toSp().value } else kTextStyleSize
            // Twelve halvings shrink the range to 1/4096 of its span, so 1..240 narrows to about
            // 0.06sp.
            repeat(12) {
                val mid = (low + high) / 2
                // low always holds a size that fit (or the floor) and high one that did not, so
                // low is the answer.
                if (fits(mid)) low = mid else high = mid
            }
            low
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            // Each line is drawn with the same trimmed text, style, font size, width share,
            // maxLines and overflow that fits measured, so the drawing matches the search.
            lines.forEachIndexed { i, line ->
                Text(line.text.trimEnd('\n'), Modifier.fillMaxWidth(line.widthFraction), style = styles[i].copy(fontSize = (size * line.weight).sp),
                    maxLines = line.maxLines, softWrap = line.softWrap, overflow = TextOverflow.Clip)
            }
        }
    }
}

/** The size an unbounded height leaves AutoSizeText to start shrinking from. */
private const val kTextStyleSize = 24f

@Composable
fun AutoSizeText(modifier: Modifier = Modifier, maxLines: Int = 1, softWrap: Boolean = true,
                 style: TextStyle = TextStyle.Default, text: String) {
    // A single line whose weight and widthFraction are both 1.
    AutoSizeText(modifier, listOf(AutoSizeTextLine(text, style, maxLines, softWrap)))
}

@Composable
fun Text_Body(text: String) {
    Text(text, style = kTextStyle())
}

/** Fades the top/bottom edge (over length) while there is more to scroll that way. */
fun Modifier.verticalFadingEdge(scrollState: ScrollState, length: Dp): Modifier =
    graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen).drawWithContent {
        // The content is drawn first, and the DstIn rectangles then keep it only where the
        // gradient is opaque. The offscreen layer limits that erasing to this content.
        drawContent()
        val edge = length.toPx()
        // The top fades only after scrolling down. Its gradient runs from transparent at the top
        // to opaque at edge px.
        if (scrollState.value > 0)
            drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.Black), 0f, edge),
                size = Size(size.width, edge), blendMode = BlendMode.DstIn)
        // The bottom fades while content remains below: with value 120 and maxValue 300, both
        // edges fade.
        if (scrollState.value < scrollState.maxValue)
            drawRect(Brush.verticalGradient(listOf(Color.Black, Color.Transparent), size.height - edge, size.height),
                topLeft = Offset(0f, size.height - edge), size = Size(size.width, edge), blendMode = BlendMode.DstIn)
    }
