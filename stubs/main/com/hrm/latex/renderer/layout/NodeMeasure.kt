// Stand-in for the LaTeX renderer's node measurers (not served here): a plain layout of each
// node type (rows with TeX spacing and line breaking, scripts, fractions, roots, delimiters,
// accents, tables with equation numbers) that the first commit's LatexRenderer, HighlightCalculator,
// LayoutCache and DelimiterRenderer call and draw.
package com.hrm.latex.renderer.layout

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.renderer.model.HighlightRange
import com.hrm.latex.renderer.model.LineBreakingConfig
import com.hrm.latex.renderer.model.MathStyle
import com.hrm.latex.renderer.model.RenderContext
import com.hrm.latex.renderer.utils.AtomType
import com.hrm.latex.renderer.utils.DelimiterRenderer
import com.hrm.latex.renderer.utils.LayoutUtils
import com.hrm.latex.renderer.utils.LayoutUtils.Placed
import com.hrm.latex.renderer.utils.MathSpacing
import kotlin.math.max

/** A measured box: [baseline] is measured from its top; [render] draws it with its top-left at (x, y). */
class NodeLayout(
    val width: Float,
    val height: Float,
    val baseline: Float,
    val render: DrawScope.(x: Float, y: Float) -> Unit,
) {
    fun draw(scope: DrawScope, x: Float, y: Float) = scope.render(x, y)

    companion object {
        val EMPTY = NodeLayout(0f, 0f, 0f) { _, _ -> }
    }
}

class HighlightRect(val x: Float, val y: Float, val width: Float, val height: Float)

class NodeLayoutEntry(val node: LatexNode, val relX: Float, val relY: Float, val width: Float, val height: Float, val baseline: Float)

class LatexRenderResult(
    val layout: NodeLayout,
    val horizontalPadding: Float,
    val verticalPadding: Float,
    val canvasWidth: Float,
    val canvasHeight: Float,
    val highlightRects: List<Pair<HighlightRect, HighlightRange>>,
)

/** Label numbers of the document, and the next number a numbered row gets while measuring. */
class EquationNumberingState(val labelToNumber: Map<String, Int>) {
    var next = 1
}

internal object EquationNumbering {
    private val numbered = setOf("equation", "align", "gather", "multline", "eqnarray", "alignat", "flalign")

    fun isNumberedEnvName(name: String): Boolean = name in numbered

    fun tableName(node: LatexNode): String? = when (node) {
        is LatexNode.Environment -> node.name
        is LatexNode.Aligned -> node.envName
        is LatexNode.Multline -> node.envName
        is LatexNode.Eqnarray -> node.envName
        else -> null
    }

    /** Numbers the rows of numbered environments in document order; a \label in a row names its number. */
    fun buildLabelMap(children: List<LatexNode>): Map<String, Int> {
        val map = HashMap<String, Int>()
        var n = 0
        fun labels(node: LatexNode, number: Int) {
            if (node is LatexNode.Label) map[node.label] = number
            node.children().forEach { labels(it, number) }
        }
        fun walk(node: LatexNode) {
            val name = tableName(node)
            if (node is LatexNode.Table && name != null && isNumberedEnvName(name)) {
                node.rows.forEach { row -> n++; row.forEach { labels(it, n) } }
            } else {
                node.children().forEach(::walk)
            }
        }
        children.forEach(::walk)
        return map
    }
}

internal fun Density.toPx(size: TextUnit): Float = size.toPx()

internal fun measureNode(
    node: LatexNode,
    context: RenderContext,
    measurer: TextMeasurer,
    density: Density,
    cache: LayoutCache? = null,
): NodeLayout {
    cache?.getNode(node, context)?.let { return it }
    return NodeMeasurer(context, measurer, density, cache).measure(node).also { cache?.putNode(node, context, it) }
}

/** A row of nodes with TeX spacing, broken into lines when the context's line breaking asks for it. */
internal fun measureGroup(
    children: List<LatexNode>,
    context: RenderContext,
    measurer: TextMeasurer,
    density: Density,
    layoutMap: LayoutMap? = null,
    cache: LayoutCache? = null,
): NodeLayout {
    if (children.isEmpty()) return NodeLayout.EMPTY
    val inner = if (context.layoutHints.enabled) context.copy(layoutHints = LineBreakingConfig()) else context
    val layouts = children.map { measureNode(it, inner, measurer, density, cache) }
    val metrics = InlineRowMetrics(children, layouts, context, density)
    val maxWidth = context.layoutHints.maxWidthPx?.takeIf { context.layoutHints.enabled }
    val lines = lineRanges(children, metrics, maxWidth)
    val placed = ArrayList<Triple<NodeLayout, Float, Float>>()
    var top = 0f
    var width = 0f
    var firstBaseline = 0f
    lines.forEachIndexed { n, range ->
        val ascent = range.maxOf { layouts[it].baseline }
        val descent = range.maxOf { layouts[it].height - layouts[it].baseline }
        var x = 0f
        for (i in range) {
            val l = layouts[i]
            val y = top + ascent - l.baseline
            placed += Triple(l, x, y)
            layoutMap?.add(children[i], x, y, l.width, l.height, l.baseline)
            x += l.width + if (i < range.last) metrics.spacing(i, range.first, range.last + 1) else 0f
        }
        if (n == 0) firstBaseline = ascent
        width = max(width, x)
        top += ascent + descent + if (n < lines.lastIndex) 0.3f * density.toPx(context.fontSize) else 0f
    }
    return NodeLayout(width, top, firstBaseline) { x, y -> placed.forEach { (l, dx, dy) -> l.draw(this, x + dx, y + dy) } }
}

/** Greedy lines no wider than [maxWidth], broken after relations and binary operators. */
private fun lineRanges(nodes: List<LatexNode>, metrics: InlineRowMetrics, maxWidth: Float?): List<IntRange> {
    if (maxWidth == null || metrics.width(0, nodes.size) <= maxWidth) return listOf(nodes.indices)
    val out = ArrayList<IntRange>()
    var start = 0
    var lastBreak = -1
    for (i in nodes.indices) {
        if (metrics.width(start, i + 1) > maxWidth && lastBreak >= start) {
            out += start..lastBreak
            start = lastBreak + 1
        }
        val type = MathSpacing.effectiveAtomType(nodes, i)
        if ((type == AtomType.REL || type == AtomType.BIN) && i < nodes.lastIndex) lastBreak = i
    }
    out += start until nodes.size
    return out
}

private class NodeMeasurer(
    private val ctx: RenderContext,
    private val measurer: TextMeasurer,
    private val density: Density,
    private val cache: LayoutCache?,
) {
    private val px = density.toPx(ctx.fontSize)
    private val rule = ctx.mathFontProvider?.fractionRuleThickness(px) ?: (0.04f * px)
    private val axis = ctx.mathFontProvider?.axisHeight(px) ?: (0.25f * px)

    private fun sub(node: LatexNode, c: RenderContext) = measureNode(node, c, measurer, density, cache)
    private fun row(nodes: List<LatexNode>, c: RenderContext = ctx) = measureGroup(nodes, c, measurer, density, null, cache)
    private fun text(s: String, c: RenderContext = ctx) = LayoutUtils.text(s, c, measurer)

    private fun upright(c: RenderContext = ctx) =
        if (c.isVariantFontFamily) c else c.copy(fontStyle = FontStyle.Normal, fontFamily = c.fontFamilies?.main ?: c.fontFamily)

    private fun italic(c: RenderContext = ctx) =
        if (c.isVariantFontFamily) c else c.copy(fontStyle = FontStyle.Italic, fontFamily = c.fontFamilies?.math ?: c.fontFamily)

    /** One style smaller: display -> text keeps the size; text -> script and script -> scriptscript shrink. */
    private fun smaller(c: RenderContext, forFraction: Boolean): RenderContext = when (c.mathStyle) {
        MathStyle.DISPLAY -> if (forFraction) c.copy(mathStyle = MathStyle.TEXT) else c.copy(mathStyle = MathStyle.SCRIPT, fontSize = c.fontSize * 0.7f)
        MathStyle.TEXT -> c.copy(mathStyle = MathStyle.SCRIPT, fontSize = c.fontSize * 0.7f)
        MathStyle.SCRIPT -> c.copy(mathStyle = MathStyle.SCRIPT_SCRIPT, fontSize = c.fontSize * 0.72f)
        MathStyle.SCRIPT_SCRIPT -> c
    }

    fun measure(node: LatexNode): NodeLayout = when (node) {
        is LatexNode.Document -> row(node.children)
        is LatexNode.Group -> row(node.children)
        is LatexNode.Text -> letterOrText(node.content)
        is LatexNode.Symbol -> symbol(node)
        is LatexNode.Operator -> text(node.op, upright())
        is LatexNode.TextMode -> text(node.text, upright())
        is LatexNode.Space -> NodeLayout(node.em * px, 0f, 0f) { _, _ -> }
        is LatexNode.HSpace -> NodeLayout(node.em * px, 0f, 0f) { _, _ -> }
        is LatexNode.Superscript -> scripts(node)
        is LatexNode.Subscript -> scripts(node)
        is LatexNode.Fraction -> fraction(node)
        is LatexNode.Root -> root(node)
        is LatexNode.Style -> row(node.content, styled(node.style))
        is LatexNode.MathClass -> row(node.content)
        is LatexNode.Color -> row(node.content, ctx.copy(color = parseColor(node.color) ?: ctx.color))
        is LatexNode.FontSize -> row(node.content, ctx.copy(fontSize = ctx.fontSize * node.scale))
        is LatexNode.Delimited -> delimited(node.left, row(node.content), node.right)
        is LatexNode.Accent -> accent(node)
        is LatexNode.Table -> table(node, EquationNumbering.tableName(node))
        is LatexNode.Subequations -> row(node.content)
        is LatexNode.Label -> NodeLayout.EMPTY
        is LatexNode.Ref -> text(reference(node.label), upright())
        is LatexNode.EqRef -> text("(${reference(node.label)})", upright())
        is LatexNode.Error -> text(node.text, upright(ctx.copy(color = ctx.errorColor)))
    }

    private fun reference(label: String) = ctx.equationNumberingState?.labelToNumber?.get(label)?.toString() ?: "??"

    private fun letterOrText(s: String): NodeLayout {
        if (s.length != 1 || !s[0].isLetter()) return text(s, upright())
        if (ctx.fontVariant == "mathbb" && s[0] in 'A'..'Z') {
            val special = "CHNPQRZ".indexOf(s[0])
            return text(if (special >= 0) "ℂℍℕℙℚℝℤ"[special].toString() else String(Character.toChars(0x1D538 + (s[0] - 'A'))), upright())
        }
        return text(s, italic())
    }

    private fun symbol(node: LatexNode.Symbol): NodeLayout {
        val greek = node.unicode[0] in 'α'..'ω' || node.unicode[0] in "ϵϑϕϖϱ"
        val big = MathSpacing.classifyNode(node) == AtomType.OP && ctx.mathStyle == MathStyle.DISPLAY
        val l = text(node.unicode, if (greek) italic() else upright(if (big) ctx.copy(fontSize = ctx.fontSize * 1.4f) else ctx))
        if (!big) return l
        // Centre the enlarged operator on the math axis.
        return LayoutUtils.stack(listOf(Placed(l, 0f, l.height / 2 - l.baseline - axis)))
    }

    private fun styled(style: String): RenderContext {
        val families = ctx.fontFamilies
        fun variant(family: androidx.compose.ui.text.font.FontFamily?, weight: FontWeight = FontWeight.Normal, italic: Boolean = false) =
            ctx.copy(fontVariant = style, isVariantFontFamily = true, fontFamily = family ?: ctx.fontFamily, fontWeight = weight,
                fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal)
        return when (style) {
            "displaystyle" -> ctx.copy(mathStyle = MathStyle.DISPLAY, fontSize = ctx.baseFontSize)
            "textstyle" -> ctx.copy(mathStyle = MathStyle.TEXT, fontSize = ctx.baseFontSize)
            "scriptstyle" -> ctx.copy(mathStyle = MathStyle.SCRIPT, fontSize = ctx.baseFontSize * 0.7f)
            "scriptscriptstyle" -> ctx.copy(mathStyle = MathStyle.SCRIPT_SCRIPT, fontSize = ctx.baseFontSize * 0.5f)
            "mathbf" -> variant(families?.main, FontWeight.Bold)
            "boldsymbol", "bm" -> variant(families?.math, FontWeight.Bold, italic = true)
            "mathit" -> variant(families?.main, italic = true)
            "mathsf" -> variant(families?.sansSerif)
            "mathtt" -> variant(families?.monospace)
            "mathcal" -> variant(families?.caligraphic)
            "mathbb" -> variant(families?.ams)
            "mathfrak" -> variant(families?.fraktur)
            "mathscr" -> variant(families?.script)
            else -> variant(families?.main)
        }
    }

    private fun limitsOp(node: LatexNode): Boolean = ctx.mathStyle == MathStyle.DISPLAY &&
        (node is LatexNode.Operator && node.op in setOf("lim", "limsup", "liminf", "max", "min", "sup", "inf", "det", "gcd", "Pr") ||
            node is LatexNode.Symbol && node.unicode in "∑∏∐⋃⋂⨁⨂")

    private fun scripts(node: LatexNode): NodeLayout {
        val (base, sup, subscript) = when (node) {
            is LatexNode.Superscript -> (node.base as? LatexNode.Subscript)?.let { Triple(it.base, node.exponent, it.index) }
                ?: Triple(node.base, node.exponent, null)
            is LatexNode.Subscript -> Triple(node.base, null, node.index)
            else -> error("not a script: $node")
        }
        val b = sub(base, ctx)
        val up = sup?.let { sub(it, smaller(ctx, false)) }
        val down = subscript?.let { sub(it, smaller(ctx, false).copy(isCramped = true)) }
        val gap = 0.12f * px
        if (limitsOp(base)) {
            val w = listOfNotNull(b, up, down).maxOf { it.width }
            return LayoutUtils.stack(listOfNotNull(
                Placed(b, (w - b.width) / 2, 0f),
                up?.let { Placed(it, (w - it.width) / 2, -b.baseline - gap - (it.height - it.baseline)) },
                down?.let { Placed(it, (w - it.width) / 2, b.height - b.baseline + gap + it.baseline) },
            ))
        }
        val raise = max(if (ctx.isCramped) 0.35f * px else 0.45f * px, b.baseline - 0.4f * px)
        val drop = max(0.25f * px, b.height - b.baseline - 0.1f * px)
        return LayoutUtils.stack(listOfNotNull(
            Placed(b, 0f, 0f),
            up?.let { Placed(it, b.width + 0.05f * px, -raise) },
            down?.let { Placed(it, b.width, drop) },
        ))
    }

    private fun fraction(node: LatexNode.Fraction): NodeLayout {
        val inner = smaller(ctx, true)
        val num = sub(node.numerator, inner)
        val den = sub(node.denominator, inner.copy(isCramped = true))
        val t = if (node.line) rule else 0f
        val gap = (if (ctx.mathStyle == MathStyle.DISPLAY) 0.15f else 0.08f) * px + if (node.line) 0f else 0.1f * px
        val w = max(num.width, den.width) + 0.2f * px
        return LayoutUtils.stack(listOfNotNull(
            Placed(num, (w - num.width) / 2, -axis - t / 2 - gap - (num.height - num.baseline)),
            Placed(den, (w - den.width) / 2, -axis + t / 2 + gap + den.baseline),
            if (node.line) Placed(LayoutUtils.rule(w, t, ctx.color), 0f, -axis + t / 2) else null,
        ))
    }

    /** A surd drawn with lines, a bar over the content, and the index (if any) in the crook. */
    private fun root(node: LatexNode.Root): NodeLayout {
        val c = sub(node.content, ctx.copy(isCramped = true))
        val index = node.index?.let { sub(it, ctx.copy(mathStyle = MathStyle.SCRIPT_SCRIPT, fontSize = ctx.fontSize * 0.5f)) }
        val gap = 0.12f * px
        val h = c.height + gap + rule
        val sign = 0.6f * px
        val indexWidth = index?.let { max(0f, it.width - sign * 0.4f) } ?: 0f
        val extraTop = index?.let { max(0f, it.height - h * 0.45f) } ?: 0f
        val color = ctx.color
        val t = rule
        return NodeLayout(indexWidth + sign + c.width + 0.1f * px, h + extraTop, extraTop + c.baseline + gap + rule) { x, y ->
            val x0 = x + indexWidth
            val top = y + extraTop
            index?.draw(this, x, top + h * 0.55f - index.height)
            val points = listOf(
                Offset(x0, top + h * 0.6f), Offset(x0 + sign * 0.25f, top + h * 0.5f), Offset(x0 + sign * 0.55f, top + h),
                Offset(x0 + sign, top + t / 2), Offset(x0 + sign + c.width + 0.1f * px, top + t / 2),
            )
            points.zipWithNext { a, b -> drawLine(color, a, b, strokeWidth = t) }
            c.draw(this, x0 + sign + 0.05f * px, top + t + gap)
        }
    }

    /** Delimiters sized by the first commit's DelimiterRenderer to the content, centred on it. */
    private fun delimited(left: String, content: NodeLayout, right: String): NodeLayout {
        val middle = content.height / 2 - content.baseline
        fun delimiter(d: String): Pair<NodeLayout, Float> {
            val l = DelimiterRenderer.measureScaled(d, ctx, measurer, content.height, density)
            return l to (middle - (l.height / 2 - l.baseline))
        }
        val (l, ls) = delimiter(left)
        val (r, rs) = delimiter(right)
        return LayoutUtils.stack(listOf(Placed(l, 0f, ls), Placed(content, l.width, 0f), Placed(r, l.width + content.width, rs)))
    }

    private fun accent(node: LatexNode.Accent): NodeLayout {
        val b = sub(node.base, ctx)
        if (node.accent == "‾" || node.accent == "¯") {
            return LayoutUtils.stack(listOf(Placed(b, 0f, 0f), Placed(LayoutUtils.rule(b.width, rule, ctx.color), 0f, -b.baseline - 0.08f * px)))
        }
        val a = text(node.accent, upright())
        return LayoutUtils.stack(listOf(Placed(b, 0f, 0f), Placed(a, (b.width - a.width) / 2, -b.baseline + 0.45f * px)))
    }

    /** Cells in columns (align: right/left pairs; cases and array: left; matrices: centred), centred on the axis. */
    private fun table(node: LatexNode.Table, name: String?): NodeLayout {
        val env = name?.removeSuffix("*") ?: ""
        val aligned = node is LatexNode.Aligned || node is LatexNode.Eqnarray
        val cells = node.rows.map { r -> r.map { sub(it, ctx) } }
        val columns = cells.maxOf { it.size }
        val widths = FloatArray(columns) { j -> cells.maxOf { r -> r.getOrNull(j)?.width ?: 0f } }
        val ascents = cells.map { r -> max(0.7f * px, r.maxOfOrNull { it.baseline } ?: 0f) }
        val descents = cells.map { r -> max(0.3f * px, r.maxOfOrNull { it.height - it.baseline } ?: 0f) }
        val colGap = if (aligned) 0f else px
        val height = ascents.sum() + descents.sum() + 0.25f * px * (cells.size - 1)
        val baseline = height / 2 + axis
        val state = ctx.equationNumberingState?.takeIf { name != null && EquationNumbering.isNumberedEnvName(name) }
        val items = ArrayList<Placed>()
        var top = 0f
        var tableWidth = 0f
        cells.forEachIndexed { i, r ->
            var x = 0f
            for (j in 0 until columns) {
                val cell = r.getOrNull(j)
                if (cell != null) {
                    val dx = when {
                        aligned -> if (j % 2 == 0) widths[j] - cell.width else 0f
                        env == "cases" || env == "array" -> 0f
                        else -> (widths[j] - cell.width) / 2
                    }
                    items += Placed(cell, x + dx, top + ascents[i] - baseline)
                }
                x += widths[j] + if (aligned && j % 2 == 1) px else colGap
            }
            tableWidth = max(tableWidth, x - if (aligned && columns % 2 == 0) px else colGap)
            state?.let { items += Placed(text("(${it.next++})", upright()), -1f, top + ascents[i] - baseline) }
            top += ascents[i] + descents[i] + 0.25f * px
        }
        // Equation numbers stand 2em right of the widest row.
        val placed = items.map { if (it.x == -1f) Placed(it.layout, tableWidth + 2 * px, it.shift) else it }
        val body = LayoutUtils.stack(placed)
        val (open, close) = when (env) {
            "pmatrix" -> "(" to ")"
            "bmatrix" -> "[" to "]"
            "Bmatrix" -> "{" to "}"
            "vmatrix" -> "|" to "|"
            "Vmatrix" -> "‖" to "‖"
            "cases" -> "{" to ""
            else -> return body
        }
        return delimited(open, body, close)
    }

    private fun parseColor(name: String): Color? {
        if (name.startsWith("#") && name.length == 7) return name.substring(1).toLongOrNull(16)?.let { Color(0xFF000000 or it) }
        return when (name.lowercase()) {
            "red" -> Color(0xFFD32F2F)
            "green" -> Color(0xFF388E3C)
            "blue" -> Color(0xFF1976D2)
            "orange" -> Color(0xFFF57C00)
            "purple" -> Color(0xFF7B1FA2)
            "gray", "grey" -> Color.Gray
            "black" -> Color.Black
            "white" -> Color.White
            else -> null
        }
    }
}
