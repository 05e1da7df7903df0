package com.zenmerex.app.ui.theme

import androidx.compose.ui.unit.Density
import kotlin.math.roundToInt

// ── Масштаб интерфейса ──────────────────────────

object InterfaceScale {
    const val MIN = 0.70f
    const val MAX = 1.00f
    /**
     * STOPS has (1.00 − 0.70) / 0.05 = 6, rounded, giving indices 0..6 and so seven values. The
     * rounding absorbs float error in the division, and clamp snaps inputs onto these values.
     */
    const val STEP = 0.05f

    /** Плотность шагом 0.05 (7 значений): 70,75,…,100%. */
    val STOPS: List<Float> = (0..((MAX - MIN) / STEP).roundToInt()).map { MIN + it * STEP }

    /** Приводит значение к ближайшей допустимой ступени 0.70..1.00; NaN даёт MAX. */
    fun clamp(v: Float): Float = if (v.isNaN()) MAX else STOPS.minBy { kotlin.math.abs(it - v.coerceIn(MIN, MAX)) }

    /** Density с множителем на плотность координат и на масштаб шрифта. */
    fun density(base: Density, ui: Float, text: Float): Density =
        Density(base.density * clamp(ui), base.fontScale * text)

    /** Подпись: "100 %". */
    fun label(v: Float): String = "${(clamp(v) * 100).roundToInt()} %"
}
