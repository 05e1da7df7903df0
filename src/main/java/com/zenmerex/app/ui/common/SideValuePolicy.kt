/*
 * Lays out a title slot and a value slot either side by side or stacked. A row fits when its head
 * width plus the gap plus the value's unconstrained width is within the available width. Each
 * measured row writes whether it stacks into a shared SideValues under its key. If any row in that
 * group stacks, every row stacks. The intrinsic height queries apply the same fit test, so parents
 * asking for heights see the layout that measurement produces.
 */
package com.zenmerex.app.ui.common

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

/** The least gap between a row's title and its value. */
internal val SIDE_GAP = 8.dp

// 幅が足りるとき: 見出しと値を横並び（見出しが縮む）。足りないとき、またはグループの
// 誰かが足りないとき: 値を見出しの下へ縦積み
internal class SideValuePolicy(
    private val group: SideValues?,
    private val key: Any,
    private val titleWidth: Int,
    private val wrap: Boolean = false,
    private val wordWidth: Int = 0,
) : MultiContentMeasurePolicy {
    /**
     * Example: head 120, gap 8 px at density 1, value 60 fits in 188 but not in 187.
     */
    private fun fits(density: Density, vm: IntrinsicMeasurable, width: Int): Boolean {
        val head = if (wrap) wordWidth else titleWidth
        return head + with(density) { SIDE_GAP.roundToPx() } + vm.maxIntrinsicWidth(Int.MAX_VALUE) <= width
    }

    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        // Each slot must hold exactly one child; single() throws otherwise.
        val tm = measurables[0].single()
        val vm = measurables[1].single()
        val gap = SIDE_GAP.roundToPx()
        val open = constraints.copy(minWidth = 0, minHeight = 0)
        // With unbounded width the row never stacks or updates the group: both children keep their
        // natural size, and the row spans both plus the gap.
        if (!constraints.hasBoundedWidth) {
            val vp = vm.measure(open)
            val tp = tm.measure(open)
            return beside(tp, vp, tp.width + gap + vp.width)
        }
        val tall = !fits(this, vm, constraints.maxWidth)
        // Writes only when the flag flips. Reading any just below means every row in the group is
        // measured again when another row's flag changes.
        group?.let { if (it.under[key] != tall) it.under[key] = tall }
        if (tall || group?.any == true) {
            val tp = tm.measure(open)
            val vp = vm.measure(open)
            return layout(constraints.maxWidth, tp.height + vp.height) {
                tp.place(0, 0)
                vp.place(0, tp.height)
            }
        }
        val vp = vm.measure(open)
        // The value keeps its natural width and the title gets the rest. Example: max 300, value
        // 80, gap 8 leaves the title at most 212, clamped at 0.
        val tp = tm.measure(open.copy(maxWidth = (constraints.maxWidth - vp.width - gap).coerceAtLeast(0)))
        return beside(tp, vp, constraints.maxWidth)
    }

    private fun MeasureScope.beside(
        tp: Placeable,
        vp: Placeable,
        w: Int,
    ): MeasureResult {
        // Both children are centred vertically, and the value is pinned to the right edge.
        val h = maxOf(tp.height, vp.height)
        return layout(w, h) {
            tp.place(0, (h - tp.height) / 2)
            vp.place(w - vp.width, (h - vp.height) / 2)
        }
    }

    /**
     * Stacking lets the children sit one under the other, so the wider one sets the minimum.
     */
    override fun IntrinsicMeasureScope.minIntrinsicWidth(
        measurables: List<List<IntrinsicMeasurable>>,
        height: Int,
    ): Int = maxOf(
        measurables[0].single().minIntrinsicWidth(height),
        measurables[1].single().minIntrinsicWidth(height),
    )

    /**
     * Side by side at natural widths plus the gap.
     */
    override fun IntrinsicMeasureScope.maxIntrinsicWidth(
        measurables: List<List<IntrinsicMeasurable>>,
        height: Int,
    ): Int = measurables[0].single().maxIntrinsicWidth(height) +
        SIDE_GAP.roundToPx() + measurables[1].single().maxIntrinsicWidth(height)

    override fun IntrinsicMeasureScope.minIntrinsicHeight(
        measurables: List<List<IntrinsicMeasurable>>,
        width: Int,
    ): Int = height(measurables, width) { m, w -> m.minIntrinsicHeight(w) }

    override fun IntrinsicMeasureScope.maxIntrinsicHeight(
        measurables: List<List<IntrinsicMeasurable>>,
        width: Int,
    ): Int = height(measurables, width) { m, w -> m.maxIntrinsicHeight(w) }

    private fun IntrinsicMeasureScope.height(
        measurables: List<List<IntrinsicMeasurable>>,
        width: Int,
        of: (IntrinsicMeasurable, Int) -> Int,
    ): Int {
        val tm = measurables[0].single()
        val vm = measurables[1].single()
        // Unbounded width never stacks, so the taller child sets the height.
        if (width == Int.MAX_VALUE) return maxOf(of(tm, width), of(vm, width))
        // Stacked rows are as tall as both children together.
        if (!fits(this, vm, width) || group?.any == true) {
            return of(tm, width) + of(vm, width)
        }
        // Matches measure: the title is sized at the width left after the value and the gap.
        val vi = vm.maxIntrinsicWidth(Int.MAX_VALUE)
        return maxOf(
            of(tm, (width - vi - SIDE_GAP.roundToPx()).coerceAtLeast(0)),
            of(vm, vi),
        )
    }
}
