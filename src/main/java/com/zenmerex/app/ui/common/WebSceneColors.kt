package com.zenmerex.app.ui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import kotlin.math.roundToInt

/** "#rrggbb" of the color; alpha is dropped. */
fun Color.webHex(): String {
    // Masking drops alpha; padStart keeps leading zeros, so pure blue gives "#0000ff".
    val rgb = (toArgb() and 0x00FFFFFF).toString(16).padStart(6, '0')
    return "#$rgb"
}

/** `rgba(r,g,b,a)` for the pages' CSS; alpha is rounded to three decimals. */
fun Color.webRgba(): String {
    val r = (red * 255).roundToInt()
    val g = (green * 255).roundToInt()
    val b = (blue * 255).roundToInt()
    // Keeps three decimals, e.g. alpha 0.33333 gives 333 / 1000.0 = 0.333.
    val a = (alpha * 1000).roundToInt() / 1000.0
    return "rgba($r,$g,$b,$a)"
}

/** [Color.webHex] in the call form the scene pages use. */
@JvmName("webHexOf")
fun webHex(color: Color): String = color.webHex()

/** [Color.webRgba] in the call form the scene pages use. */
@JvmName("webRgbaOf")
fun webRgba(color: Color): String = color.webRgba()
