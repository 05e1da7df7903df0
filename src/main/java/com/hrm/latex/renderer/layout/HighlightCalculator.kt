/*
 * Works out where highlight rectangles fall inside a horizontally laid out group of nodes.
 * computeHighlightRects measures every child again and adds the inter-atom gap between neighbours
 * to get each child's left edge. It then turns each HighlightRange into rectangles. An index range
 * becomes one rectangle from the first to the last child at full group height. A text pattern
 * gives one rectangle per top-level child whose subtree contains the text, placed against the
 * common baseline; nodeContainsText does that recursive search. Coordinates are relative to the
 * group's origin, before any padding.
 */
package com.hrm.latex.renderer.layout

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.renderer.model.HighlightRange
import com.hrm.latex.renderer.model.MathStyle
import com.hrm.latex.renderer.model.RenderContext
import com.hrm.latex.renderer.utils.AtomType
import com.hrm.latex.renderer.utils.MathSpacing
import kotlin.ranges.coerceIn

/**
 * Calculates highlight rectangles for matching nodes in a group.
 */
internal object HighlightCalculator {

    /**
     * Returns rectangle/range pairs in the order the ranges are given. An index range adds one
     * pair, while a pattern range may add none or several. The optional cache is handed to
     * measureNode for every child.
     */
    fun computeHighlightRects(
        children: List<LatexNode>,
        ranges: List<HighlightRange>,
        context: RenderContext,
        measurer: TextMeasurer,
        density: Density,
        groupLayout: NodeLayout,
        cache: LayoutCache? = null
    ): List<Pair<HighlightRect, HighlightRange>> {
        // With no children the coerceIn bounds below would be 0 and -1, and coerceIn throws when
        // the minimum exceeds the maximum.
        if (children.isEmpty()) return emptyList()

        val childLayouts = children.map { measureNode(it, context, measurer, density, cache) }
        val fontSizePx = density.toPx(context.fontSize)

        // Largest ascent and descent among the children
        var maxAscent = 0f
        var maxDescent = 0f
        // Baseline is the distance from the top to the baseline, so maxAscent is where the shared
        // baseline sits for the pattern rectangles.
        childLayouts.forEach { layout ->
            val ascent = layout.baseline
            val descent = layout.height - layout.baseline
            if (ascent > maxAscent) maxAscent = ascent
            if (descent > maxDescent) maxDescent = descent
        }

        // Script and scriptscript styles ask spaceBetween for its compact spacing.
        val isCompact = context.mathStyle == MathStyle.SCRIPT ||
            context.mathStyle == MathStyle.SCRIPT_SCRIPT

        // Compute inter-atom spacing between adjacent non-space children
        val spacings = FloatArray(children.size) { 0f }
        // spacings[i] is the gap after child i, and the last slot stays 0. A Space or HSpace on
        // either side leaves the gap at 0, so only that node's own measured width separates its
        // neighbours.
        for (i in 0 until children.size - 1) {
            val left = children[i]
            val right = children[i + 1]
            if (left is LatexNode.Space || left is LatexNode.HSpace ||
                right is LatexNode.Space || right is LatexNode.HSpace
            ) continue
            val leftType = MathSpacing.classifyNode(left)
            val rightType = MathSpacing.classifyNode(right)
            // The spacing value is multiplied by the font size in pixels; for example, 0.25 at a
            // 40px font adds 10px.
            spacings[i] = MathSpacing.spaceBetween(leftType, rightType, isCompact) * fontSizePx
        }

        // Compute x-position for each child (widths plus spacing)
        val xPositions = FloatArray(children.size)
        // Each left edge is the running sum of earlier widths and gaps; for example, widths 10 and
        // 20 with a 5px gap between them put child 1 at x = 15.
        var xCursor = 0f
        for (i in children.indices) {
            xPositions[i] = xCursor
            xCursor += childLayouts[i].width
            if (i < children.size) xCursor += spacings[i]
        }

        val result = mutableListOf<Pair<HighlightRect, HighlightRange>>()

        for (range in ranges) {
            if (range.nodeIndices != null) {
                // Range [start, end] in original children-indices
                val startIdx = range.nodeIndices.first.coerceIn(0, children.size - 1)
                val endIdx = range.nodeIndices.last.coerceIn(0, children.size - 1)
                // Compute the bounding rect from start child to end child
                val x = xPositions[startIdx]
                // The span runs from the start child's left edge to the end child's right edge. It
                // covers the gaps between the included children but not the gap after the end
                // child.
                val endX = xPositions[endIdx] + childLayouts[endIdx].width
                val w = endX - x
                // The rectangle starts at the group's top and takes the whole group height,
                // whatever the children's own heights.
                val h = groupLayout.height
                result.add(HighlightRect(x, 0f, w, h) to range)
            } else if (range.pattern != null) {
                // Match by text pattern
                val pattern = range.pattern
                // Only top-level children are tested, so a match deep inside a fraction highlights
                // that whole fraction child.
                children.forEachIndexed { i, child ->
                    if (nodeContainsText(child, pattern)) {
                        val x = xPositions[i]
                        // Children are aligned on the common baseline
                        val y = maxAscent - childLayouts[i].baseline
                        result.add(
                            HighlightRect(
                                x, y,
                                childLayouts[i].width,
                                childLayouts[i].height
                            ) to range
                        )
                    }
                }
            }
        }

        return result
    }

    /**
     * Substring search through a node's text fields and, recursively, through its children; a
     * Symbol matches on either its symbol or its unicode text. Any node kind not listed returns
     * false, so its content is never searched.
     */
    private fun nodeContainsText(node: LatexNode, pattern: String): Boolean {
        return when (node) {
            is LatexNode.Text -> node.content.contains(pattern)
            is LatexNode.Group -> node.children.any { nodeContainsText(it, pattern) }
            is LatexNode.Symbol -> node.symbol.contains(pattern) || node.unicode.contains(pattern)
            is LatexNode.Operator -> node.op.contains(pattern)
            is LatexNode.TextMode -> node.text.contains(pattern)
            is LatexNode.Superscript -> {
                nodeContainsText(node.base, pattern) || nodeContainsText(node.exponent, pattern)
            }
            is LatexNode.Subscript -> {
                nodeContainsText(node.base, pattern) || nodeContainsText(node.index, pattern)
            }
            is LatexNode.Fraction -> {
                nodeContainsText(node.numerator, pattern) || nodeContainsText(node.denominator, pattern)
            }
            is LatexNode.Style -> node.content.any { nodeContainsText(it, pattern) }
            is LatexNode.MathClass -> node.content.any { nodeContainsText(it, pattern) }
            is LatexNode.Color -> node.content.any { nodeContainsText(it, pattern) }
            is LatexNode.FontSize -> node.content.any { nodeContainsText(it, pattern) }
            else -> false
        }
    }
}
