/*
 * Lays out table cells as a grid, with the cells given in row-major order and a fixed number of
 * columns. Each column's largest max and min intrinsic widths go to tableColumnWidths, with
 * `available` and pixel bounds from TableColumnMin and 360.dp, to choose its width. Cells are then
 * measured at fixed sizes and placed row by row. Indexing assumes exactly rows.size × columns
 * measurables.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

private class ChatTableMeasurePolicy(
	private val columns: Int,
	private val available: Int,
	private val rows: List<List<AnnotatedString>>,
) : MeasurePolicy {
	override fun MeasureScope.measure(
		measurables: List<Measurable>,
		constraints: Constraints,
	): MeasureResult {
		val colNatural = IntArray(columns)
		val colMinimum = IntArray(columns)
		measurables.forEachIndexed { i, m ->
			val c = i % columns
			// Cell i lies in column i % columns. With 2 columns, cells 0, 2 and 4 all feed column
			// 0's maximum.
			colNatural[c] = maxOf(colNatural[c], m.maxIntrinsicWidth(Int.MAX_VALUE))
			colMinimum[c] = maxOf(colMinimum[c], m.minIntrinsicWidth(Int.MAX_VALUE))
		}
		val colWidth = tableColumnWidths(
			colNatural,
			colMinimum,
			available,
			TableColumnMin.roundToPx(),
			360.dp.roundToPx(),
		)
		// Each row is as tall as its tallest cell at the chosen column widths.
		val rowCount = rows.size
		val rowHeight = IntArray(rowCount) { r ->
			(0 until columns).maxOf { c ->
				measurables[columns * r + c].minIntrinsicHeight(colWidth[c])
			}
		}
		// Fixed constraints make every cell fill its column width and row height, so edges line up
		// even when the content is smaller.
		val placeables = measurables.mapIndexed { i, m ->
			m.measure(Constraints.fixed(colWidth[i % columns], rowHeight[i / columns]))
		}
		val tableWidth = colWidth.sum()
		val tableHeight = rowHeight.sum()
		return layout(tableWidth, tableHeight) {
			var y = 0
			for (r in 0 until rows.size) {
				// x restarts at 0 for each row, while y keeps adding the row heights.
				var x = 0
				for (c in 0 until columns) {
					placeables[r * columns + c].place(x, y)
					x += colWidth[c]
				}
				y += rowHeight[r]
			}
		}
	}
}
