/*
 * Shows one line of text that basicMarquee scrolls sideways when it is wider than its space.
 */
package com.lorririo.retro.catalogui

import androidx.compose.foundation.basicMarquee
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

/**
 * One line of text that scrolls sideways when it doesn't fit.
 */
@Composable
fun MarqueeText(text: String, style: TextStyle = LocalTextStyle.current) {
    // maxLines = 1 keeps the text from wrapping, so any overflow scrolls instead.
    Text(text = text, style = style, maxLines = 1, modifier = Modifier.basicMarquee())
}
