/*
 * Turns LaTeX formulas from markdown into Compose inline content, so they can sit inside text or
 * stand alone as centred blocks. `rememberMathContent` checks and measures each formula, keyed by
 * a marker character. `mathId` turns that marker into the inline-content id that the annotated
 * text must reference. `MathBlock` places one formula under a fixed marker and draws it in a
 * scrolling box. If rendering fails, it shows the source as copyable code instead.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.text.MarkdownMath
import com.zenmerex.app.ui.common.sideways
import com.hrm.latex.renderer.measure.rememberLatexMeasurer
import com.hrm.latex.renderer.model.LatexConfig
import com.hrm.latex.renderer.model.LatexTheme
import com.hrm.latex.renderer.model.LineBreakingConfig
import com.mikepenz.markdown.compose.LocalMarkdownColors
import com.mikepenz.markdown.compose.LocalMarkdownDimens
import com.mikepenz.markdown.compose.elements.material.MarkdownBasicText
import com.mikepenz.markdown.model.MarkdownColors
import com.mikepenz.markdown.model.markdownDimens

/**
 * Matches LF or CRLF breaks; formula text is flattened to one line before parsing, rendering and
 * use as alternate text.
 */
private val lineBreak = Regex("\\r?\\n")
fun mathId(marker: Char) = "math:${marker.code}"
/** Render every formula once, returning one inline content entry per marker id.
 * Formulas that `MathTex` cannot parse or that fail to render are left out and
 * reported in the failed set instead.
 */
@Composable
fun rememberMathContent(
    formulas: Map<Char, MarkdownMath.Formula>,
    fontSize: TextUnit,
    color: Color,
    maxWidthPx: Float? = null,
): MathContent {
    // An empty map returns the shared empty result without building a config or measurer.
    if (formulas.isEmpty()) return MathContent.none

    // A null width turns line breaking off; the config is rebuilt only when size, colour or width
    // changes.
    val config =
        remember(fontSize, color, maxWidthPx) {
            LatexConfig(
                fontSize = fontSize,
                theme = LatexTheme.light(color),
                lineBreakingConfig = LineBreakingConfig(maxWidthPx != null, maxWidthPx),
            )
        }
    val measurer = rememberLatexMeasurer(config)
    // Dark mode is a key of the result cache below, so switching theme renders every formula
    // again.
    val dark = isSystemInDarkTheme()

    // The whole render pass reruns only when the measurer, the formula map or the theme changes.
    return remember(measurer, formulas, dark) {
        val content = HashMap<String, InlineTextContent>()
        val failed = HashSet<Char>()

        // Each formula becomes exactly one entry in either the content map or the failed set.
        formulas.forEach { (marker, formula) ->
            val rendered =
                if (!MathTex.parses(formula.tex.replace(lineBreak, " "))) {
                    null
                } else {
                    // Exceptions thrown while measuring become null through getOrNull, which sends
                    // that marker to the failed set.
                    runCatching {
                        val source = formula.tex.replace(lineBreak, " ")
                        // The prefix forces text style, keeping inline formulas compact within
                        // running text.
                        val displayTex = "\\textstyle $source"
                        val text =
                            if (formula.display) {
                                measurer.inlineContent(source, config, dark)
                            } else if (maxWidthPx == null) {
                                measurer.inlineContent(displayTex, config, dark)
                            } else {
                                // Fall back to the unstyled source when the text-style version is too wide.
                                val measured = measurer.measure(displayTex, config, dark)
                                // A null measurement counts as width 0, which keeps the text-style
                                // version. With maxWidthPx 300 and a measured width of 320, the
                                // plain source is used.
                                if ((measured?.widthPx ?: 0f) > maxWidthPx) {
                                    measurer.inlineContent(source, config, dark)
                                } else {
                                    measurer.inlineContent(displayTex, config, dark)
                                }
                            }
                        text
                    }.getOrNull()
                }

            if (rendered != null) {
                content[mathId(marker)] = rendered
            } else {
                failed += marker
            }
        }
        MathContent(content, failed)
    }
}

/** Font size for a formula: the style's size (16sp if unspecified), enlarged for display math. */
fun mathFontSize(
    style: TextStyle,
    display: Boolean,
): TextUnit {
    // A 14sp style gives 16.8sp for display and 15.4sp for inline math; an unspecified size gives
    // 19.2sp and 17.6sp.
    val base = if (style.fontSize.isUnspecified) 16.sp else style.fontSize
    return if (display) base * 1.2f else base * 1.1f
}

/** One formula as its own block, centred, scrolling sideways on overflow. */
@Composable
fun MathBlock(
    formula: MarkdownMath.Formula,
    style: TextStyle,
    codeStyle: TextStyle,
    colors: MarkdownColors,
) {
    // The one-entry map is remembered per formula, so the render cache in `rememberMathContent`
    // keeps a stable key across recompositions.
    val formulas = remember(formula) { mapOf('\uE000' to formula) }
    // No width is passed, so line breaking is off and a wide formula scrolls sideways instead.
    val math =
        rememberMathContent(
            formulas,
            mathFontSize(style, display = true),
            colors.text,
        ).inline[mathId('\uE000')] ?: run {
            // Rendering failed, so the raw source is shown as LaTeX code under the given colours
            // and default dimensions, and nothing else is drawn.
            CompositionLocalProvider(
                LocalMarkdownColors provides colors,
                LocalMarkdownDimens provides markdownDimens(),
            ) {
                CopyableCode(formula.source, "LaTeX", codeStyle)
            }
            return
        }
    // Built once per formula.
    val text =
        remember(formula) {
            buildAnnotatedString {
                // The placeholder must use the same id as the inline content map passed below, or
                // the formula won't appear.
                appendInlineContent(mathId('\uE000'), formula.source.replace(lineBreak, " "))
            }
        }
    // The outer box fills the row so the scrolling inner box can be centred within it.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier.sideways(rememberScrollState(), false),
            contentAlignment = Alignment.TopStart,
        ) {
            // Line height is left unspecified for the formula text.
            MarkdownBasicText(
                text = text,
                style = style.copy(lineHeight = TextUnit.Unspecified),
                color = colors.text,
                inlineContent = mapOf(mathId('\uE000') to math),
            )
        }
    }
}
