/*
 * Precomputes widths and inter-atom gaps for a row of measured nodes so that the width of any
 * contiguous slice can be asked for cheaply. The constructor fills spacings from atom types
 * classified over the whole row and sums the full-row width. Queries for the whole row read those
 * values directly. Any other slice lazily builds prefix sums, nearest non-space indices and
 * per-node types once, then re-derives the gaps at the slice edges, where a binary operator counts
 * as ordinary. layouts must hold an entry for every index of nodes.
 */
package com.hrm.latex.renderer.layout

import androidx.compose.ui.unit.Density
import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.renderer.model.MathStyle
import com.hrm.latex.renderer.model.RenderContext
import com.hrm.latex.renderer.utils.AtomType
import com.hrm.latex.renderer.utils.MathSpacing

/**
 * Cached width/spacing metrics for a row of nodes, able to report the width
 * and spacing of sub-ranges of the row.
 */
internal class InlineRowMetrics(
    private val nodes: List<LatexNode>,
    private val layouts: List<NodeLayout>,
    context: RenderContext,
    density: Density
) {
    private val isScript = context.mathStyle == MathStyle.SCRIPT ||
        context.mathStyle == MathStyle.SCRIPT_SCRIPT
    private val fontSizePx = density.toPx(context.fontSize)
    /**
     * spacings[i] is the full-row gap between node i and node i + 1; the last slot stays 0.
     */
    private val spacings = FloatArray(nodes.size)
    private val fullWidth: Float
    /**
     * Built by the first sub-row query and reused by every later one.
     */
    private var rangeMetrics: RangeMetrics? = null

    init {
        // The sums are kept in Double and converted to Float once at the end.
        var width = 0.0
        var spacingWidth = 0.0
        // prevType carries node i's type into the step for i + 1, so each type is classified once.
        var prevType = if (nodes.isNotEmpty()) {
            MathSpacing.effectiveAtomType(nodes, 0)
        } else {
            AtomType.ORD
        }
        for (i in nodes.indices) {
            width += layouts[i].width.toDouble()
            if (i + 1 < nodes.size) {
                val currType = MathSpacing.effectiveAtomType(nodes, i + 1)
                spacings[i] = pairSpacing(i, prevType, currType)
                spacingWidth += spacings[i].toDouble()
                prevType = currType
            }
        }
        fullWidth = (width + spacingWidth).toFloat()
    }

    /**
     * Width of nodes[start, end) with end exclusive, counting the gaps between those nodes but not
     * the gap after the last. Prefix sums give the widths plus the full-row gaps for start..end-2.
     * The gaps beside the first and last non-space nodes are then swapped for sub-row values,
     * because a BIN at an edge is read as ORD there.
     */
    fun width(start: Int, end: Int): Float {
        if (start >= end) return 0f
        if (start == 0 && end == nodes.size) return fullWidth

        val metrics = subrowMetrics()
        var total = metrics.widthPrefix[end] - metrics.widthPrefix[start]
        total += metrics.spacingPrefix[end - 1] - metrics.spacingPrefix[start]

        val first = metrics.firstNonSpace[start]
        val last = metrics.lastNonSpace[end]
        // For example, if a slice of "a + b" starts at "+", the full-row BIN gap after "+" is
        // replaced by the ORD gap.
        if (first < end - 1 && first >= start && metrics.types[first] == AtomType.BIN) {
            total += (spacing(first, start, end) - spacings[first])
        }
        if (last - 1 >= start && metrics.types[last] == AtomType.BIN) {
            // If the first non-space node is BIN and sits just before last, the step above already
            // replaced this same gap using both edges, so it must not be adjusted twice.
            val collapsedByFullRow = last - 1 == first && metrics.types[first] == AtomType.BIN
            if (!collapsedByFullRow) {
                total += (spacing(last - 1, start, end) - spacings[last - 1])
            }
        }
        return total.toFloat()
    }

    /**
     * Gap after nodes[index] as it would be inside the slice [start, end), where index + 1 must be
     * a valid node index. Both neighbour types are re-derived for the slice before the lookup.
     */
    fun spacing(index: Int, start: Int, end: Int): Float {
        if (start == 0 && end == nodes.size) return spacings[index]

        val metrics = subrowMetrics()
        val first = metrics.firstNonSpace[start]
        val last = metrics.lastNonSpace[end]
        val leftType = subrowType(metrics, first, last, index)
        val rightType = subrowType(metrics, first, last, index + 1)
        return pairSpacing(index, leftType, rightType)
    }

    // A binary operator at either edge of the sub-row is treated as an ordinary atom
    private fun subrowType(
        metrics: RangeMetrics,
        first: Int,
        last: Int,
        index: Int
    ): AtomType {
        // first and last are the nearest non-space nodes, so a BIN with only spaces between it and
        // the slice edge still counts as an edge.
        return if (metrics.types[index] == AtomType.BIN && (index == first || index == last)) {
            AtomType.ORD
        } else {
            metrics.types[index]
        }
    }

    /**
     * widthPrefix[k] and spacingPrefix[k] sum the first k entries. lastNonSpace[k] is the last
     * non-space index below k, or -1 if there is none. firstNonSpace[k] is the first non-space
     * index at or after k, or nodes.size if there is none. For example, nodes [x, space, +] give
     * lastNonSpace [-1, 0, 0, 2] and firstNonSpace [0, 2, 2, 3].
     */
    private fun subrowMetrics(): RangeMetrics {
        rangeMetrics?.let { return it }

        val widthPrefix = DoubleArray(nodes.size + 1)
        val spacingPrefix = DoubleArray(nodes.size + 1)
        val firstNonSpace = IntArray(nodes.size + 1) { nodes.size }
        val lastNonSpace = IntArray(nodes.size + 1) { -1 }
        for (index in nodes.indices) {
            widthPrefix[index + 1] = widthPrefix[index] + layouts[index].width
            spacingPrefix[index + 1] = spacingPrefix[index] + spacings[index]
            lastNonSpace[index + 1] = if (isSpace(nodes[index])) {
                lastNonSpace[index]
            } else {
                index
            }
        }
        // Runs backwards because each slot copies the slot after it.
        for (index in nodes.indices.reversed()) {
            firstNonSpace[index] = if (isSpace(nodes[index])) {
                firstNonSpace[index + 1]
            } else {
                index
            }
        }
        val computed = RangeMetrics(
            types = Array(nodes.size) { MathSpacing.effectiveAtomType(nodes, it) },
            widthPrefix = widthPrefix,
            spacingPrefix = spacingPrefix,
            firstNonSpace = firstNonSpace,
            lastNonSpace = lastNonSpace
        )
        rangeMetrics = computed
        return computed
    }

    /**
     * A Space or HSpace on either side gives no gap. Otherwise the spaceBetween value is scaled by
     * the font size in pixels.
     */
    private fun pairSpacing(
        index: Int,
        leftType: AtomType,
        rightType: AtomType
    ): Float {
        return if (isSpace(nodes[index]) || isSpace(nodes[index + 1])) {
            0f
        } else {
            MathSpacing.spaceBetween(leftType, rightType, isScript) * fontSizePx
        }
    }

    private fun isSpace(node: LatexNode): Boolean =
        node is LatexNode.Space || node is LatexNode.HSpace

    private class RangeMetrics(
        val types: Array<AtomType>,
        val widthPrefix: DoubleArray,
        val spacingPrefix: DoubleArray,
        val firstNonSpace: IntArray,
        val lastNonSpace: IntArray
    )
}
