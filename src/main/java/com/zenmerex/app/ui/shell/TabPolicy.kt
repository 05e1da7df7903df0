package com.zenmerex.app.ui.shell

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Lays out one tab: the label sits centered at `open` = 0 and slides to the start pad as
 * `open` goes to 1, with an optional counter placed [gap] after it. Signed tabs use the pill
 * pads ([PILL_START] before, [PILL_END] after), others 12.dp on each side.
 */
internal class TabPolicy(
    val open: () -> Float,
    val signed: Boolean,
    val gap: Dp,
) : MeasurePolicy {
    private fun Density.pads(): Pair<Int, Int> =
        if (signed) {
            PILL_START.roundToPx() to PILL_END.roundToPx()
        } else {
            12.dp.roundToPx() to 12.dp.roundToPx()
        }

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // The label is measured without bounds and keeps its natural size even when wider than the
        // tab.
        val label = measurables[0].measure(Constraints())
        val (startPad, endPad) = pads()
        val t = open().coerceIn(0f, 1f)
        // With an unbounded max width, the tab shrinks to the label plus both pads.
        val width = constraints.maxWidth.takeIf { it != Constraints.Infinity }
            ?: (label.width + startPad + endPad)
        // Interpolates from centered to startPad. With width 100, label 40 and startPad 12, center
        // is 30: t=0 gives 30, t=0.5 gives 21, t=1 gives 12.
        val contentX = ((startPad - (width - label.width) / 2f) * t + (width - label.width) / 2f)
            .roundToInt()
        // The counter follows the label after the gap.
        val gapPx = gap.roundToPx()
        val countX = contentX + label.width + gapPx
        // Constraints.fixed rejects negative sizes, hence the floor of 0. With countX 74, width
        // 100 and endPad 12, t=0 gives 26 px and t=1 gives 14 px.
        val counter = measurables.getOrNull(1)?.measure(
            Constraints.fixed(
                // Fit what's left after the label, gap, and the eased trailing pad so the
                // counter never exceeds the pill's visible width.
                (width - countX - (endPad * t).roundToInt()).coerceAtLeast(0),
                measurables[1].minIntrinsicHeight(Int.MAX_VALUE),
            ),
        )
        // The label and counter are both centered vertically in the tallest of the two and
        // minHeight.
        val height = maxOf(label.height, counter?.height ?: 0, constraints.minHeight)
        return layout(width, height) {
            label.place(contentX, (height - label.height) / 2)
            counter?.place(countX, (height - counter.height) / 2)
        }
    }

    // Widest tile geometry, independent of `open`: both pads, a 24.dp label slot and the
    // counter with its gap.
    override fun IntrinsicMeasureScope.maxIntrinsicWidth(
        measurables: List<IntrinsicMeasurable>,
        height: Int,
    ): Int {
        val (startPad, endPad) = pads()
        val full = 24.dp.roundToPx()
        // A counter with zero intrinsic width adds no gap.
        val counterMin = measurables.getOrNull(1)?.maxIntrinsicWidth(height)?.takeIf { it > 0 }
        return startPad + full + (counterMin?.let { it + gap.roundToPx() } ?: 0) + endPad
    }
}
