// Stand-in for the LaTeX renderer's measurer (not served here): parses and measures a formula
// outside a Latex composable and hands it out as Compose inline text content, as ChatMath uses it.
package com.hrm.latex.renderer.measure

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import com.hrm.latex.parser.LatexParser
import com.hrm.latex.parser.visitor.AccessibilityVisitor
import com.hrm.latex.renderer.font.MathFontProvider
import com.hrm.latex.renderer.font.MathFontProviderFactory
import com.hrm.latex.renderer.layout.LatexRenderer
import com.hrm.latex.renderer.model.LatexConfig
import com.hrm.latex.renderer.model.LatexFontFamilies
import com.hrm.latex.renderer.model.resolveFontFamilies
import com.hrm.latex.renderer.model.resolveThemeColors
import com.hrm.latex.renderer.model.toContext

/** Size of a measured formula in px, padding included; [baselinePx] from its top. */
class LatexDimensions(val widthPx: Float, val heightPx: Float, val baselinePx: Float)

class LatexMeasurer internal constructor(
    private val textMeasurer: TextMeasurer,
    private val density: Density,
    private val fontFamilies: LatexFontFamilies,
    private val fontProvider: MathFontProvider,
) {
    /** The formula's size, or null when it parses to nothing. */
    fun measure(latex: String, config: LatexConfig, isDarkTheme: Boolean): LatexDimensions? =
        measureLatex(latex, config, isDarkTheme)?.dimensions

    /** The formula as inline content of its own size, or null when it parses to nothing. */
    fun inlineContent(latex: String, config: LatexConfig, isDarkTheme: Boolean): InlineTextContent? {
        val measured = measureLatex(latex, config, isDarkTheme) ?: return null
        val size = measured.dimensions
        val placeholder = with(density) {
            Placeholder(size.widthPx.toSp(), size.heightPx.toSp(), PlaceholderVerticalAlign.TextCenter)
        }
        return InlineTextContent(placeholder) {
            val description = if (measured.accessibilityEnabled) AccessibilityVisitor.describe(measured.document) else null
            Canvas(Modifier.fillMaxSize().semantics { description?.let { contentDescription = it } }) {
                with(LatexRenderer) { draw(measured.renderResult, measured.backgroundColor) }
            }
        }
    }

    private fun measureLatex(latex: String, config: LatexConfig, isDarkTheme: Boolean): MeasuredLatex? {
        val document = LatexParser().parse(latex)
        if (document.children.isEmpty()) return null
        val context = config.toContext(isDarkTheme, fontFamilies, fontProvider)
        val result = LatexRenderer.measure(document.children, context, textMeasurer, density)
        return MeasuredLatex(
            dimensions = LatexDimensions(result.canvasWidth, result.canvasHeight, result.verticalPadding + result.layout.baseline),
            document = document,
            renderResult = result,
            backgroundColor = resolveThemeColors(config, isDarkTheme).backgroundColor,
            accessibilityEnabled = config.accessibilityEnabled,
        )
    }
}

@Composable
fun rememberLatexMeasurer(config: LatexConfig): LatexMeasurer {
    val families = resolveFontFamilies(config)
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    return remember(families, textMeasurer, density) {
        LatexMeasurer(textMeasurer, density, families, MathFontProviderFactory.create(families))
    }
}
