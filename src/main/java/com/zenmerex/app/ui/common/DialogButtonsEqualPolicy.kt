/*
 * Measures dialog buttons either as one row of equal-width slots or as a full-width stack. All
 * content lists are flattened into one sequence. A bounded width, minus 8 dp gaps, is split into
 * equal slots, and the row is used only if every button's max intrinsic width fits its slot.
 * Otherwise, or when width is unbounded, the buttons are stacked in reverse order with 8 dp gaps.
 */
package com.zenmerex.app.ui.common

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/** Равные кнопки в строку; если хоть одна не влезает в слот или ширина не ограничена, весь ряд стопкой. */
internal object DialogButtonsEqualPolicy : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints
    ): MeasureResult {
        val items = measurables.flatten()
        // Returning early keeps the maxOf calls below from running on an empty list, which would
        // throw.
        if (items.isEmpty()) return layout(0, 0) {}
        val spacing = 8.dp.roundToPx()
        val maxWidth = constraints.maxWidth
        val totalSpacing = spacing * (items.size - 1)
        // Example: maxWidth 300 px, three items and an 8 px spacing give totalSpacing 16 and slot
        // (300-16)/3 = 94; integer division drops the remainder.
        val slot = (maxWidth - totalSpacing) / items.size
        fun placeInColumn(): MeasureResult {
            val childWidth = if (constraints.hasBoundedWidth) {
                Constraints.fixedWidth(maxWidth)
            } else {
                Constraints()
            }
            // Reversing puts the last button on top; bounded width forces each child to the full
            // width.
            val placeables = items.reversed().map { it.measure(childWidth) }
            val height = placeables.sumOf { it.height } + spacing * (placeables.size - 1)
            val width = placeables.maxOf { it.width }
            return layout(width, height) {
                var y = 0
                placeables.forEach { placeable ->
                    placeable.place(0, y)
                    y += placeable.height + spacing
                }
            }
        }
        if (constraints.hasBoundedWidth) {
            // Intrinsic widths are never negative, so a negative slot (gaps wider than maxWidth)
            // fails here and never reaches fixedWidth.
            val fits = items.all { it.maxIntrinsicWidth(Constraints.Infinity) <= slot }
            if (!fits) {
                return placeInColumn()
            }
        } else {
            return placeInColumn()
        }
        val childConstraints = Constraints.fixedWidth(slot)
        val placeables = items.map { it.measure(childConstraints) }
        val height = placeables.maxOf { it.height }
        return layout(maxWidth, height) {
            // In the 94 px example, x is 0, 102 and 204, and each button is centered vertically in
            // the tallest one's height.
            placeables.forEachIndexed { index, placeable ->
                placeable.place(
                    x = index * (slot + spacing),
                    y = (height - placeable.height) / 2
                )
            }
        }
    }
}
