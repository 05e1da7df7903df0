package com.zenmerex.app.core.term

import com.jediterm.core.Color
import com.jediterm.terminal.TerminalColor

/** Map jediterm's [TerminalColor]s to ARGB ints. Named (the 16 base ANSI/bright colors) and
 *  256-color indexed (the 16..255 cube/grays) map cleanly; truecolor passes through. Out-of-range
 *  indices fall back to the base white. */
internal object TermColors {

    /** Colors used with the reverse attribute. */
    const val INVERSE_FG = 0xFF1E1E1E.toInt()
    const val INVERSE_BG = 0xFFE6E6E6.toInt()

    fun argb(c: TerminalColor?): Int? {
        c ?: return null
        return if (c.isIndexed) indexed(c.colorIndex) else c.toColor().let { argb(it.red, it.green, it.blue) }
    }

    /**
     * Alpha is always opaque. The components are not masked, so they must already be 0..255.
     */
    private fun argb(r: Int, g: Int, b: Int): Int =
        (0xFF shl 24) or (r shl 16) or (g shl 8) or b

    /** The 16 base ANSI colors (0–15). */
    private val BASE = intArrayOf(
        0xFF1E1E1E.toInt(), // 0  black
        0xFFE5534B.toInt(), // 1  red
        0xFF57AB5A.toInt(), // 2  green
        0xFFC69026.toInt(), // 3  yellow
        0xFF539BF5.toInt(), // 4  blue
        0xFFB083F0.toInt(), // 5  magenta
        0xFF39C5CF.toInt(), // 6  cyan
        0xFFC9D1D9.toInt(), // 7  white
        0xFF6E7681.toInt(), // 8  bright black
        0xFFFF7B72.toInt(), // 9  bright red
        0xFF7EE787.toInt(), // 10 bright green
        0xFFE3B341.toInt(), // 11 bright yellow
        0xFF79C0FF.toInt(), // 12 bright blue
        0xFFD2A8FF.toInt(), // 13 bright magenta
        0xFF56D4DD.toInt(), // 14 bright cyan
        0xFFF0F6FC.toInt(), // 15 bright white
    )

    fun indexed(i: Int): Int = when {
        i in 0..15 -> BASE[i]
        i in 16..231 -> {
            // The 6×6×6 cube is laid out as n = 36r + 6g + b. For example, 196 gives n = 180,
            // which is r=5, g=0, b=0, or (255, 0, 0).
            val n = i - 16
            val r = indexedLevel(n / 36)
            val g = indexedLevel((n / 6) % 6)
            val b = indexedLevel(n % 6)
            argb(r, g, b)
        }
        // The grays step by 10 from 8 (index 232) to 238 (index 255).
        i in 232..255 -> { val v = 8 + (i - 232) * 10; argb(v, v, v) }
        else -> BASE[7]
    }

    /**
     * Channel levels run 0, 95, 135, 175, 215, 255.
     */
    private fun indexedLevel(c: Int): Int = if (c == 0) 0 else 55 + c * 40
}
