/*
 * Material's default typography and shapes, with nothing overridden.
 */
package com.lorririo.retro.theming

import androidx.compose.material.Shapes
import androidx.compose.material.Typography

val Typography_Argon = Typography()

val Shapes_Argon = Shapes()
