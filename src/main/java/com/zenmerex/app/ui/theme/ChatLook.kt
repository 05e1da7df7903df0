package com.zenmerex.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/** A chat's look for one mode: its wallpaper and the fill colours (ARGB) of own messages. */
data class ChatLook(
    val wallpaper: Wallpaper = Wallpaper(),
    val outColors: List<Long> = emptyList(),
)

/**
 * Ink for text on own bubbles filled with [outColors]: [fallback] while it stays readable on their
 * middle colour, else black or white, whichever contrasts more.
 */
fun outInk(outColors: List<Long>, fallback: Long): Long {
    if (outColors.isEmpty()) return fallback
    val fill = outColors.drop(1).foldIndexed(Color(outColors[0])) { i, acc, c -> lerp(acc, Color(c), 1f / (i + 2)) }
    if (contrast(Color(fallback), fill) >= 4.5f) return fallback
    return if (contrast(Color.White, fill) >= contrast(Color.Black, fill)) 0xFFFFFFFFL else 0xFF000000L
}
