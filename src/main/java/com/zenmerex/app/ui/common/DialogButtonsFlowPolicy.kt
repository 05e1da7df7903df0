/*
 * Lays dialog buttons out as one right-aligned row when their summed max intrinsic widths plus 4
 * dp gaps fit. Otherwise they form a right-aligned column in reverse order with no gaps. All
 * content lists are flattened into one sequence. With unbounded width, the width is set to exactly
 * the row total.
 */
package com.zenmerex.app.ui.common

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/** Кнопки в одну строку, если помещаются по максимальной ширине; иначе в столбик. */
internal object DialogButtonsFlowPolicy : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints
    ): MeasureResult {
        val items = measurables.flatten()
        if (items.isEmpty()) return layout(0, 0) {}
        val spacing = 4.dp.roundToPx()
        val maxWidth = if (constraints.hasBoundedWidth) {
            constraints.maxWidth
        } else {
            // Because this equals the sum tested below, an unbounded width always chooses the row.
            items.sumOf { it.maxIntrinsicWidth(Constraints.Infinity) } +
                (items.size - 1) * spacing
        }
        val horizontalFits =
            items.sumOf { it.maxIntrinsicWidth(Constraints.Infinity) } +
                (items.size - 1) * spacing <= maxWidth
        // In the column the last button goes on top.
        val ordered = if (horizontalFits) items else items.reversed()
        // Minimum width stays 0, so buttons keep their own width up to maxWidth.
        val childConstraints = Constraints(maxWidth = maxWidth)
        val placeables = ordered.map { it.measure(childConstraints) }
        return if (horizontalFits) {
            val height = placeables.maxOf { it.height }
            layout(maxWidth, height) {
                val totalWidth = placeables.sumOf { it.width } + (placeables.size - 1) * spacing
                // Starting at the leftover space pushes the row to the right edge: maxWidth 300
                // and widths 80 and 100 give total 184, so x is 116 and then 200.
                var x = maxWidth - totalWidth
                placeables.forEach { placeable ->
                    placeable.place(x, (height - placeable.height) / 2)
                    x += placeable.width + spacing
                }
            }
        } else {
            // The column adds no spacing between buttons.
            val height = placeables.sumOf { it.height }
            layout(maxWidth, height) {
                var y = 0
                placeables.forEach { placeable ->
                    placeable.place(maxWidth - placeable.width, y)
                    y += placeable.height
                }
            }
        }
    }
}
