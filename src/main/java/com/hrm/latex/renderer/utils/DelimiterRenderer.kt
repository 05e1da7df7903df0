/*
 * Measures and draws LaTeX delimiters so they span a requested height. Vertical bars are drawn as
 * stroked lines by measureVerticalBars. Other delimiters are measured by measureText at each font
 * family in sizeLevels, smallest first, until one is tall enough. If even the largest family falls
 * short, its font size is scaled up. measureText reports height and baseline from the glyph's ink
 * bounds when font bytes are available.
 */
package com.hrm.latex.renderer.utils

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density

import com.hrm.latex.renderer.layout.NodeLayout
import com.hrm.latex.renderer.model.LatexFontFamilies
import com.hrm.latex.renderer.model.RenderContext
import com.hrm.latex.renderer.model.textStyle

/**
 * 定界符渲染工具
 *
 * 使用 TextMeasurer 将定界符当作普通文本渲染，
 * 通过字号缩放来匹配目标高度。
 */
internal object DelimiterRenderer {

    /** 渐进字号阶梯（从小到大依次尝试） */
    private val sizeLevels = listOf(
        SizeLevel({ it.main }, { it.mainBytes }),
        SizeLevel({ it.size1 }, { it.size1Bytes }),
        SizeLevel({ it.size2 }, { it.size2Bytes }),
        SizeLevel({ it.size3 }, { it.size3Bytes }),
        SizeLevel({ it.size4 }, { it.size4Bytes })
    )

    /**
     * One step of the ladder: the font family used for layout and the bytes of that same font,
     * which measureText needs for precise ink bounds.
     */
    private data class SizeLevel(
        val font: (LatexFontFamilies) -> FontFamily,
        val bytes: (LatexFontFamilies) -> ByteArray
    )

    /**
     * 渲染一个缩放到目标高度的定界符。
     *
     * @param delimiter 定界符字符串（如 "(", "⌊"）
     * @param context 渲染上下文
     * @param measurer TextMeasurer
     * @param targetHeight 目标高度（像素）
     * @param density 用于将字号换算为像素的密度
     * @return NodeLayout
     */
    fun measureScaled(
        delimiter: String,
        context: RenderContext,
        measurer: TextMeasurer,
        targetHeight: Float,
        density: Density? = null
    ): NodeLayout {
        if (delimiter.isEmpty()) return NodeLayout.EMPTY

        measureVerticalBars(
            delimiter = delimiter,
            context = context,
            measurer = measurer,
            targetHeight = targetHeight,
            density = density
        )?.let { return it }

        // 先尝试找到合适的字号，使定界符高度接近 targetHeight
        val resolvedDelimiter = FontResolver.resolveDelimiterGlyph(delimiter, context.fontFamilies)
        // Without font families there is no ladder to climb, so the glyph is measured once in the
        // delimiter context with no font bytes, and its text box serves as its bounds.
        val families = context.fontFamilies ?: return measureText(
            resolvedDelimiter,
            FontResolver.delimiterContext(context, delimiter),
            measurer,
            density = density
        )

        var style = context
        var result = NodeLayout.EMPTY

        for (level in sizeLevels) {
            style = context.copy(
                fontWeight = FontWeight.Normal,
                fontStyle = FontStyle.Normal,
                fontFamily = level.font(families)
            )
            result = measureText(resolvedDelimiter, style, measurer, level.bytes(families), density)
            // A non-positive target accepts the first level outright; for example, a target of 0
            // returns the main-family layout without trying the larger levels.
            if (targetHeight <= 0f || result.height >= targetHeight) {
                return result
            }
        }

        // 如果最大字号还不够，对最大字号做缩放变换
        if (result.height > 0f) {
            // Scaling is relative to context.fontSize, not to the level's font size: a 120 px
            // target over a 40 px largest-level height gives scaleY 3, so the size4 glyph is laid
            // out at three times context.fontSize.
            val scaleY = targetHeight / result.height
            val scaledStyle = style.copy(fontSize = context.fontSize * scaleY)
            val scaledResult = measureText(resolvedDelimiter, scaledStyle, measurer, families.size4Bytes, density)
            return scaledResult
        }

        return result
    }

    fun measureVerticalBars(
        delimiter: String,
        context: RenderContext,
        measurer: TextMeasurer,
        targetHeight: Float,
        density: Density? = null
    ): NodeLayout? {
        // Non-bar delimiters yield null here, which tells measureScaled to fall through to glyph
        // scaling.
        val lineCount = verticalBarCount(delimiter) ?: return null
        val style = FontResolver.delimiterContext(context, delimiter, sizeMultiplier = 1f)
        val baseline = measureText(
            delimiter = delimiter,
            delimiterStyle = style,
            measurer = measurer,
            fontBytes = context.fontFamilies?.mainBytes,
            density = density
        )
        val fontSizePx = density?.run { context.fontSize.toPx() } ?: context.fontSize.value
        // The stroke follows the math font's fraction rule when a provider is present, otherwise
        // 4% of the font size, e.g. 0.8 px at 20 px.
        val strokeWidth = context.mathFontProvider?.fractionRuleThickness(fontSizePx)
            ?: (0.04f * fontSizePx)
        val advanceWidth = baseline.width
        val height = if (targetHeight > 0f) targetHeight else baseline.height
        val geometry = calculateVerticalDelimiterGeometry(
            lineCount = lineCount,
            advanceWidth = advanceWidth,
            targetHeight = height,
            fontSizePx = fontSizePx,
            strokeWidth = strokeWidth
        )

        // The baseline sits at half the height, so the bars are centred on the surrounding
        // baseline, and each bar runs the full height at its computed centre.
        return NodeLayout(
            width = geometry.width,
            height = geometry.height,
            baseline = geometry.height / 2f,
            render = { x, y ->
                geometry.lineCenters.forEach { lineCenter ->
                    drawLine(
                        color = context.color,
                        start = Offset(x + lineCenter, y),
                        end = Offset(x + lineCenter, y + geometry.height),
                        strokeWidth = geometry.strokeWidth
                    )
                }
            }
        )
    }

    /**
     * 双竖线的中心间距只随 em 尺寸和笔画宽度增加。
     */
    private const val DOUBLE_BAR_GAP_EM = 0.155f

    /**
     * Pure geometry with no drawing. For two bars at fontSizePx 20, stroke 0.8 and advance 6: gap
     * is 3.1 + 0.8 = 3.9, width is max(6, 4.7) = 6, and the bars sit at 1.05 and 4.95.
     */
    internal fun calculateVerticalDelimiterGeometry(
        lineCount: Int,
        advanceWidth: Float,
        targetHeight: Float,
        fontSizePx: Float,
        strokeWidth: Float
    ): VerticalDelimiterGeometry {
        require(lineCount == 1 || lineCount == 2)
        val gap = fontSizePx * DOUBLE_BAR_GAP_EM + strokeWidth
        // The width never falls below what the strokes themselves occupy, so a narrow glyph
        // advance cannot clip the bars.
        val width = maxOf(
            advanceWidth,
            if (lineCount == 1) strokeWidth else gap + strokeWidth
        )
        val center = width / 2f
        val lineCenters = if (lineCount == 1) {
            listOf(center)
        } else {
            listOf(center - gap / 2f, center + gap / 2f)
        }
        return VerticalDelimiterGeometry(
            width = width,
            height = targetHeight.coerceAtLeast(strokeWidth),
            strokeWidth = strokeWidth,
            lineCenters = lineCenters
        )
    }

    /**
     * Each listed string maps to its number of vertical lines; any other string returns null.
     */
    private fun verticalBarCount(delimiter: String): Int? = when (delimiter) {
        "|",
        "\u2223" -> 1
        "‖",
        "\u2225" -> 2
        else -> null
    }

    /**
     * 用 TextMeasurer 将定界符当作普通文本测量（不应用变换）。
     */
    fun measureText(
        delimiter: String,
        delimiterStyle: RenderContext,
        measurer: TextMeasurer,
        fontBytes: ByteArray? = null,
        density: Density? = null
    ): NodeLayout {
        val textLayout = measurer.measure(
            text = AnnotatedString(delimiter),
            style = delimiterStyle.textStyle()
        )
        // 有字体时用精确墨水边界；不可用时回退到 textLayout.size（偏移为 0）
        val effectiveFontSize = density?.run { delimiterStyle.fontSize.toPx() } ?: delimiterStyle.fontSize.value
        // Ink bounds are computed only when font bytes are supplied; the weight falls back to 400
        // when the style has none.
        val inkBounds = fontBytes?.let {
            InkBoundsEstimator.measurePrecise(delimiter, effectiveFontSize, it,textLayout.firstBaseline,delimiterStyle.fontWeight?.weight ?: 400)
        }
        // Drawing shifts up by the ink top offset so the glyph's visible top lands at y, matching
        // the ink-based height and baseline reported above.
        val offset = inkBounds?.inkTopOffset ?: 0f
        return NodeLayout(
            width = textLayout.size.width.toFloat(),
            height = inkBounds?.inkHeight ?: textLayout.size.height.toFloat(),
            baseline = inkBounds?.inkBaseline ?: textLayout.firstBaseline,
            render = { x, y -> drawText(textLayout, topLeft = Offset(x, y - offset)) }
        )
    }

}
