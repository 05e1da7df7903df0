package com.zenmerex.app.core.assistants

import kotlin.math.roundToInt

/**
 * Точка помощника на экране. [x], [y] — доли [0; 1] размера
 * площадки, центр помощника; [display] — экран, к которому она относится.
 */
data class PresencePoint(
    val x: Float,
    val y: Float,
    val display: String? = null,
) {
    /** Левый верхний угол окна [width]×[height] в площадке по долям [x]/[y]. */
    fun topLeft(areaWidth: Int, areaHeight: Int, width: Int, height: Int): Pair<Int, Int> {
        // This centres the window on the point and then clamps it inside the area. For example, x
        // 0.5, area 1000 and width 200 give left 400. A window wider than the area stays at 0.
        val left = (x * areaWidth - width / 2f).roundToInt()
            .coerceIn(0, (areaWidth - width).coerceAtLeast(0))
        val top = (y * areaHeight - height / 2f).roundToInt()
            .coerceIn(0, (areaHeight - height).coerceAtLeast(0))
        return left to top
    }

    /**
     * Version 1 format is "1;x;y" plus ";display" when present; decode rejects any other leading
     * version.
     */
    fun encode(): String = "1;$x;$y" + (display?.let { ";$it" } ?: "")

    /** Прижать к ближнему боковому краю. */
    fun pressed(): PresencePoint = copy(x = if (x < 0.5f) 0f else 1f)

    /** Лежит у бокового края — в крайней доле [SIDE_PART] ширины. */
    val atSide: Boolean get() = x < SIDE_PART || x > 1f - SIDE_PART

    /** В ближний угол. */
    fun corner(): PresencePoint = copy(x = if (x < 0.5f) 0f else 1f, y = if (y < 0.5f) 0f else 1f)

    companion object {
        const val SIDE_PART = 0.2f

        /** Точка окна, как [of], но у боковых краёв прижатая к краю. */
        fun putDown(
            left: Float,
            top: Float,
            width: Float,
            height: Float,
            areaWidth: Float,
            areaHeight: Float,
            display: String? = null,
        ): PresencePoint {
            val point = of(left, top, width, height, areaWidth, areaHeight, display)
            val span = areaWidth - width
            // When the window fills the width there is no free span, so the plain centre is kept.
            if (span <= 0f) return point
            return when {
                // The side test uses the left edge within the free span. For example, span 800
                // snaps below 160 or above 640.
                left < span * SIDE_PART -> point.copy(x = 0f)
                left > span * (1f - SIDE_PART) -> point.copy(x = 1f)
                else -> point
            }
        }

        /** Центр окна в долях площадки; 0.5 — если площадка пустая. */
        fun of(
            left: Float,
            top: Float,
            width: Float,
            height: Float,
            areaWidth: Float,
            areaHeight: Float,
            display: String? = null,
        ): PresencePoint = PresencePoint(
            x = if (areaWidth > 0f) ((left + width / 2f) / areaWidth).coerceIn(0f, 1f) else 0.5f,
            y = if (areaHeight > 0f) ((top + height / 2f) / areaHeight).coerceIn(0f, 1f) else 0.5f,
            display = display,
        )

        /** `null` — пуст, повреждён или чужой версии. */
        fun decode(raw: String?): PresencePoint? {
            raw ?: return null
            // The limit of 4 keeps any ';' inside the display part.
            val parts = raw.split(';', limit = 4)
            if (parts.size < 3 || parts[0] != "1") return null
            // An out-of-range fraction rejects the whole point instead of being clamped.
            val x = parts[1].toFloatOrNull()?.takeIf { it in 0f..1f } ?: return null
            val y = parts[2].toFloatOrNull()?.takeIf { it in 0f..1f } ?: return null
            // An empty display part is read as null.
            return PresencePoint(x, y, parts.getOrNull(3)?.takeIf { it.isNotEmpty() })
        }
    }
}
