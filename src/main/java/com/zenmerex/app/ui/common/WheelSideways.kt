package com.zenmerex.app.ui.common

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The wheel-sideways rule: a pure vertical wheel notch without shift turns into sideways motion. */
object WheelSideways {
    val STEP: Dp = 56.dp

    /**
     * The notch count to turn into sideways motion, or null to leave the event alone.
     * Only a pure vertical notch without shift qualifies; a non-zero [precise] value wins over [dy].
     */
    fun notches(dx: Float, dy: Float, shift: Boolean, precise: Double?): Float? {
        if (shift) return null
        // Any horizontal component, or no vertical motion, leaves the event alone.
        if (dx != 0f || dy == 0f) return null
        // A zero precise value falls back to dy, e.g. precise 0.0 and dy 1 give 1f.
        return (precise?.toFloat()?.takeIf { it != 0f } ?: dy).toFloat()
    }
}
