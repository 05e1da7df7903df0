package com.zenmerex.app.ui.common

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing

/**
 * Shared timings for notices appearing, leaving and moving.
 */
object NoticeMotion {
    /**
     * Milliseconds; leaving and moving take 20 ms less than appearing.
     */
    const val ENTER_MS = 200
    const val EXIT_MS = 180
    const val MOVE_MS = 180
    /**
     * A plain Int so it can be const, not a Dp value.
     */
    const val SHIFT_DP = 24

    /** Curve for notice motion. */
    val easing: Easing = FastOutSlowInEasing
}
