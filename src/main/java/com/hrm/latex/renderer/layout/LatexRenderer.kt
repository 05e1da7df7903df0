package com.hrm.latex.renderer.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.renderer.model.HighlightRange
import com.hrm.latex.renderer.model.RenderContext
import com.hrm.latex.renderer.utils.LayoutUtils

/**
 * Public entry points for the LaTeX renderer.
 *
 * Rendering happens in two phases:
 * 1. [measure] — measure the nodes into a [NodeLayout]
 * 2. [draw]    — draw the measured layout to a [DrawScope]
 */
internal object LatexRenderer {

    /**
     * Measure a list of [LatexNode]s and return a [LatexRenderResult] (measurement only).
     */
    fun measure(
        children: List<LatexNode>,
        context: RenderContext,
        textMeasurer: TextMeasurer,
        density: Density,
        highlightRanges: List<HighlightRange> = emptyList(),
        layoutMap: LayoutMap? = null,
        cache: LayoutCache? = null
    ): LatexRenderResult {
        // Enter measure phase BEFORE touching the cache
        cache?.beginMeasure(textMeasurer, density)

        // Clear cached state in LayoutUtils so nothing from a previous render leaks into this one.
        LayoutUtils.clearCache()

        // Build a read-only label→number map for reference resolution, and seed ROOT's state.
        val labelMap = EquationNumbering.buildLabelMap(children)
        val rootState = EquationNumberingState(labelToNumber = labelMap)
        // This is a copy, so the caller's context keeps its own numbering state.
        val rootContext = context.copy(equationNumberingState = rootState)

        // Phase 1: measure
        val groupLayout = measureGroup(children, rootContext, textMeasurer, density, layoutMap, cache)

        val contentWidth = groupLayout.width
        val contentHeight = groupLayout.height
        val fontSizePx = density.toPx(context.fontSize)
        // Padding scales with the font. At 20px it is 3px horizontally and 2px vertically per
        // side, making the canvas content + 6 wide and content + 4 high.
        val paddingPx = fontSizePx * 0.15f
        val verticalPaddingPx = fontSizePx * 0.1f

        val canvasWidth = contentWidth + paddingPx * 2
        val canvasHeight = contentHeight + verticalPaddingPx * 2

        // Post-compute highlight rects if ranges are provided
        val highlightRects = if (highlightRanges.isEmpty()) {
            emptyList()
        } else {
            // Rects are in content coordinates; draw adds the padding.
            HighlightCalculator.computeHighlightRects(
                children, highlightRanges,
                context.copy(equationNumberingState = EquationNumberingState(labelToNumber = labelMap)),
                textMeasurer, density, groupLayout, cache
            )
        }

        return LatexRenderResult(
            layout = groupLayout,
            horizontalPadding = paddingPx,
            verticalPadding = verticalPaddingPx,
            canvasWidth = canvasWidth,
            canvasHeight = canvasHeight,
            highlightRects = highlightRects
        )
    }

    /**
     * Draw a pre-computed [LatexRenderResult].
     *
     * Draws the background, the highlight rectangles and then the measured layout.
     */
    fun DrawScope.draw(renderResult: LatexRenderResult, backgroundColor: Color = Color.Transparent) {
        // Layout and highlight coordinates exclude padding, so everything drawn here is shifted by
        // it.
        val px = renderResult.horizontalPadding
        val py = renderResult.verticalPadding

        // Background
        if (backgroundColor != Color.Unspecified && backgroundColor != Color.Transparent) {
            drawRect(color = backgroundColor)
        }

        // Highlight rectangles (drawn as filled rects with optional border)
        for ((hr, range) in renderResult.highlightRects) {
            // Fills are drawn before the formula so the content stays on top of them.
            drawRect(
                color = range.color,
                topLeft = Offset(hr.x + px, hr.y + py),
                size = Size(hr.width, hr.height)
            )
            // Apply border color if specified
            if (range.borderColor != null) {
                // The 1px border is drawn over the fill, on the same rect.
                drawRect(
                    color = range.borderColor,
                    topLeft = Offset(hr.x + px, hr.y + py),
                    size = Size(hr.width, hr.height),
                    style = Stroke(width = 1f)
                )
            }
        }

        // Formula content
        renderResult.layout.draw(this, px, py)
    }
}
