/*
 * Snaps a size multiplier to the nearest quarter within 0.75–2.0 and formats it as a percentage;
 * zoom steps through the same snapping.
 */
package com.zenmerex.app.core.assistants

import kotlin.math.round

/** Размер помощника в телефоне — 75–200 %, шаг 25 %. */
object PresenceScale {
    const val MIN = 0.75f
    const val MAX = 2.0f
    const val STEP = 0.25f
    val STEPS = 4

    /** Ступень [scale] плюс/минус, в границах. */
    fun zoom(scale: Float, up: Boolean): Float = of(scale + if (up) STEP else -STEP)

    fun of(scale: Float): Float {
        if (scale.isNaN()) return 1f
        // Rounds before clamping, so 1.1 gives 1.0 and 1.9 gives 2.0.
        val step = round(scale / STEP) * STEP
        return step.coerceIn(MIN, MAX)
    }

    fun title(scale: Float): String = "${round(scale * 100).toInt()} %"
}
