package com.lorririo.retro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.times
import com.lorririo.retro.argonui.Button_RoundCorners
import com.lorririo.retro.argonui.LocalLayoutInfo
import com.lorririo.retro.argonui.kTextStyle
import com.lorririo.retro.theming.kColor_ArgonBlue

// Subscription panel: up to three auto-sized text lines on the left and a
// rounded "Subscribe" button on the right.
@Composable
private fun Show_OneGoogleSubscribePanel(
                                 modifier: Modifier,
                                 line1: String? = null,
                                 line2a: String? = null,
                                 line2b: String? = null,
                                 line3: String? = null,
                                 onClick: (() -> Unit)? = null,
                                 focusRequester: FocusRequester? = null,
){
    val baseStyle = kTextStyle()
    val normalStyle =
        baseStyle.copy(
            fontWeight = FontWeight.Normal
        )
    // The bold style is used for the second and third lines, and the first line uses the normal
    // style.
    val textStyle =
        baseStyle.copy(
            fontWeight = FontWeight.Bold
        )
    // This border thickness is also the padding unit, so a value of 2.dp gives 12.dp of horizontal
    // and 8.dp of vertical padding.
    val b = LocalLayoutInfo.current.buttonBorderThickness()
    val roundedRadius = LocalLayoutInfo.current.roundedRadius()
    Box(
        modifier = modifier
            .background(color = kColor_ArgonBlue, shape = RoundedCornerShape(roundedRadius))
            .padding(horizontal = 6 * b, vertical = 4 * b)
    ) {

        // The text column takes 55% of the padded width and the button 40%, so about 5% is left as
        // a gap between them.
        val left = Modifier
            .fillMaxWidth(fraction = 0.55f)
            .align(Alignment.CenterStart)
        Box(modifier = left) {

            // Lines keep the order line1, line2, line3, and any null line is skipped, so the list
            // is empty when every text argument is null.
            val lines = ArrayList<ViewCache>()
            if (line1 != null) {
                lines.add(
                    ViewCache(
                        1,
                        wrapStyle = normalStyle,
                        wrapText = line1
                    )
                )
            }
            // The second line joins both parts; a missing part counts as empty.
            if (line2a != null || line2b != null) {
                // Only this line passes a weight of 2f; the others keep ViewCache's default
                // weight.
                lines.add(
                    ViewCache(
                        1,
                        wrapStyle = textStyle,
                        wrapWeight = 2f,
                        wrapText = (line2a ?: "") + (line2b ?: "")
                    )
                )
            }
            if (line3 != null) {
                lines.add(
                    ViewCache(
                        1,
                        wrapStyle = textStyle,
                        wrapText = line3
                    )
                )
            }
            AutoSizeText(items = lines)
        }
        // The button is 65% of the padded height and stays anchored to the right edge.
        Button_RoundCorners(
            modifier = Modifier
                .fillMaxWidth(fraction = 0.4f)
                .fillMaxHeight(fraction = 0.65f)
                .align(Alignment.CenterEnd),
            text = "Subscribe",
            onClick = onClick,
            borderThickness = b,
            roundedRadius = roundedRadius
        )
    }
}
