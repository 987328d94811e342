/*
 * Builds a dark Material color palette and a composable wrapper that applies it, with the Argon
 * typography and shapes, to any content.
 */
package com.lorririo.retro.theming

import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Gradient ends reuse the palette's primary and primaryVariant blues, so gradients stay in step
 * with the theme.
 */
val kColorGradientStart = ArgonBlueDarker
val kColorGradientEnd = ArgonBlue

private val DarkColors = darkColors(
    primary = ArgonBlue,
    primaryVariant = ArgonBlueDarker,
    secondary = ArgonOrange,
    secondaryVariant = ArgonOrangeLighter,
    background = Gray303030,
    surface = Gray222,
    error = Error,
    onPrimary = Color.White,
    onSecondary = Color.Black,
)

@Composable
fun Theme_Argon(
    content: @Composable () -> Unit
) {
    // Always the dark palette; no light variant is chosen here.
    val colors = DarkColors
    MaterialTheme(
        colors = colors,
        typography = Typography_Argon,
        shapes = Shapes_Argon,
        content = content
    )
}
