/*
 * Fixes each child's width with tabWidths, which is given the children's maximum intrinsic widths,
 * the incoming minimum width and the gap. The resulting layout is never smaller than the incoming
 * minimum size.
 */
package com.zenmerex.app.ui.common

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

// Lays the tabs out in a row, a small gap apart, each centred vertically
internal object PillTabsMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val gap = 2.dp.roundToPx()
        // An unbounded height becomes Int.MAX_VALUE, which serves both for the intrinsic queries
        // and as each child's maximum height.
        val mainMax = if (constraints.hasBoundedHeight) constraints.maxHeight else Int.MAX_VALUE
        val natural = measurables.map { it.maxIntrinsicWidth(mainMax) }
        val widths = tabWidths(natural, constraints.minWidth, gap)
        val placeables = measurables.mapIndexed { i, measurable ->
            measurable.measure(
                Constraints(
                    minWidth = widths[i],
                    maxWidth = widths[i],
                    minHeight = 0,
                    maxHeight = mainMax,
                ),
            )
        }
        val height = maxOf(placeables.maxOfOrNull { it.height } ?: 0, constraints.minHeight)
        // Gaps sit only between tabs: three 40 px tabs with a 5 px gap give 130 px, and no tabs
        // give 0 before the minWidth floor applies.
        val width = maxOf(widths.sum() + gap * (placeables.size - 1).coerceAtLeast(0), constraints.minWidth)
        return layout(width, height) {
            var x = 0
            placeables.forEach { placeable ->
                val y = (height - placeable.height) / 2
                placeable.place(x, y)
                x += placeable.width + gap
            }
        }
    }
}
