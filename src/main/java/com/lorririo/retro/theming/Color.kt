/*
 * Fixed ARGB colour constants for the theme and widgets; kColor_ArgonBlue and kColor_White are
 * other names for ArgonBlue and Color.White.
 */
package com.lorririo.retro.theming

import androidx.compose.ui.graphics.Color

val ArgonBlue = Color(0xFF1E5AA8)
val ArgonBlueDarker = Color(0xFF0D2F5E)
val ArgonOrange = Color(0xFFF57C00)
val ArgonOrangeLighter = Color(0xFFFFB74D)
val Gray303030 = Color(0xFF303030)
val Gray222 = Color(0xFF222222)
val Gray888 = Color(0xFF888888)
val Error = Color(0xFFCF6679)
val RatingStar = Color(0xFFFFC107)
val Color_ButtonBorder = Color(0xFFE0E0E0)

val kColor_ArgonBlue = ArgonBlue
val kColor_White = Color.White
