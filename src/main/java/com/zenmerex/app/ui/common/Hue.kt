package com.zenmerex.app.ui.common

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zenmerex.app.ui.theme.LocalAppTokens

/**
 * A tile accent with a light and a dark tone. [color] picks the tone for the current mode;
 * [Accent] follows the theme's primary colour.
 */
enum class Hue(private val light: Long, private val dark: Long) {
    /**
     * These zero tones never reach color(), which returns the theme primary for Accent instead.
     */
    Accent(0, 0),
    /**
     * Tones are ARGB values with alpha FF, so every tile colour is fully opaque.
     */
    Blue(0xFF2A78D6, 0xFF4A93EA),
    Orange(0xFFEB6834, 0xFFEE7A45),
    Green(0xFF1BAF7A, 0xFF2BBE88),
    Amber(0xFFE09600, 0xFFE8A825),
    Pink(0xFFE0679A, 0xFFE06A97),
    Leaf(0xFF008300, 0xFF3FAE4F),
    Violet(0xFF6250D6, 0xFF9085E9),
    Red(0xFFE34948, 0xFFE66767),
    Grey(0xFF6E6D7C, 0xFF9B9AA8);

    /** The tile colour — light tone, or the dark one in dark mode. */
    @Composable
    fun color(): Color {
        val mode = LocalAppTokens.current
        // Without provided tokens, light tones are used.
        val isDark = mode?.dark ?: false
        return when (this) {
            Accent -> MaterialTheme.colorScheme.primary
            else -> Color(if (isDark) dark else light)
        }
    }

    /** Non-composable light tone. */
    val deep: Color get() = Color(light)
}
