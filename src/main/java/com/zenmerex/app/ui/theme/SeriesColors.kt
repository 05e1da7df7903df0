package com.zenmerex.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The series palette — the colour identity of data *series* (e.g. the two
 * sides of a comparison) and nothing else. A closed set of categorical slots
 * that is never cycled: asking for a slot outside it is an error.
 *
 * Each slot has a light-scheme and a dark-scheme variant.
 */
object SeriesColors {
    /** Categorical slot [slot] (0‑based) for the light or dark scheme. */
    fun of(slot: Int, dark: Boolean): Color {
        require(slot in 0 until SLOTS) { "a categorical slot is never cycled: $slot" }
        return Color(if (dark) SeriesColors.dark[slot] else light[slot])
    }

    /** Number of categorical slots; reuse for the cap, don't re-state it. */
    const val SLOTS = 8

    // Light-scheme variants.
    private val light = longArrayOf(
        0xFF2A78D6, 0xFFEB6834, 0xFF1BAF7A, 0xFFEDA100,
        0xFFE87BA4, 0xFF008300, 0xFF6250D6, 0xFFE34948,
    )

    // Dark-scheme variants.
    private val dark = longArrayOf(
        0xFF3987E5, 0xFFD95926, 0xFF199E70, 0xFFC98500,
        0xFFD55181, 0xFF008300, 0xFF9085E9, 0xFFE66767,
    )
}
