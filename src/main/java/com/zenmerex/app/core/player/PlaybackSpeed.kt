/*
 * Keeps playback speed within 0.5–2×, snapping values to preset stops, cycling through them and
 * formatting a comma-decimal label.
 */
package com.zenmerex.app.core.player

import kotlin.math.abs
import kotlin.math.round

object PlaybackSpeed {
    const val MIN = .5f
    const val MAX = 2f
    const val SNAP = .06f

    /** Остановки скорости. */
    val STOPS = listOf(.5f, 1f, 1.25f, 1.5f, 2f)

    fun clamp(x: Float): Float = if (x.isNaN()) 1f else x.coerceIn(MIN, MAX)

    /** Любое значение прилипает к ближайшей остановке, иначе к сетке 0,05. */
    fun snap(x: Float): Float {
        val v = clamp(x)
        // For example, 1.22 lands on 1.25, while 1.35 matches no stop and stays on the 0.05 grid.
        STOPS.firstOrNull { abs(it - v) <= SNAP }?.let { return it }
        return clamp(round(v * 20f) / 20f)
    }

    /** Следующая остановка по кругу: после последней снова первая. */
    fun next(x: Float): Float = STOPS.firstOrNull { it > x + .001f } ?: STOPS.first()

    /** «1,25×»: не больше двух знаков, хвостовой ноль срезан («1,5×» не «1,50×»). */
    fun label(x: Float): String {
        // 1.5 gives 150, so frac "50" trims to "5" and the label reads "1,5×"; 2 gives "2×".
        val c = round(clamp(x) * 100f).toInt()
        val whole = c / 100
        val frac = (c % 100).toString().padStart(2, '0').trimEnd('0')
        val num = if (frac.isEmpty()) "$whole" else "$whole,$frac"
        return "$num×"
    }
}
