// Stand-in for the LaTeX renderer's model (not served here): the configuration, theme, font
// families and render context that the first commit's renderer files and ChatMath pass around.
package com.hrm.latex.renderer.model

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.hrm.latex.renderer.font.MathFontProvider
import com.hrm.latex.renderer.font.rememberDefaultLatexFonts
import com.hrm.latex.renderer.layout.EquationNumberingState

enum class MathStyle { DISPLAY, TEXT, SCRIPT, SCRIPT_SCRIPT }

/** Break a formula into lines where it is wider than [maxWidthPx]. */
data class LineBreakingConfig(val enabled: Boolean = false, val maxWidthPx: Float? = null)

/** Highlight the top-level nodes [nodeIndices], or those whose text holds [pattern]. */
data class HighlightRange(
    val nodeIndices: IntRange? = null,
    val pattern: String? = null,
    val color: Color = Color(0x40FFC107),
    val borderColor: Color? = null,
)

data class HighlightConfig(val ranges: List<HighlightRange> = emptyList())

data class LatexTheme(
    val textColor: Color,
    val backgroundColor: Color = Color.Transparent,
    val errorColor: Color = Color(0xFFD32F2F),
) {
    companion object {
        fun light(textColor: Color = Color.Black) = LatexTheme(textColor)

        fun dark(textColor: Color = Color.White) = LatexTheme(textColor, errorColor = Color(0xFFEF9A9A))
    }
}

data class LatexConfig(
    val fontSize: TextUnit = 20.sp,
    /** Null: light or dark after the system. */
    val theme: LatexTheme? = null,
    val lineBreakingConfig: LineBreakingConfig = LineBreakingConfig(),
    val highlight: HighlightConfig = HighlightConfig(),
    val accessibilityEnabled: Boolean = true,
    val enableLayoutCache: Boolean = false,
    val onNodeClick: ((start: Int, end: Int, source: String) -> Unit)? = null,
    val onHyperlinkClick: ((url: String) -> Unit)? = null,
)

/** The font families the renderer draws with, and the bytes of the fonts it measures ink from. */
class LatexFontFamilies(
    val main: FontFamily,
    val math: FontFamily,
    val ams: FontFamily,
    val sansSerif: FontFamily,
    val monospace: FontFamily,
    val caligraphic: FontFamily,
    val fraktur: FontFamily,
    val script: FontFamily,
    val size1: FontFamily,
    val size2: FontFamily,
    val size3: FontFamily,
    val size4: FontFamily,
    val main_regular: ByteArray = ByteArray(0),
    val math_italic: ByteArray = ByteArray(0),
    val ams_regular: ByteArray = ByteArray(0),
    val size1_regular: ByteArray = ByteArray(0),
    val size2_regular: ByteArray = ByteArray(0),
    val size3_regular: ByteArray = ByteArray(0),
    val size4_regular: ByteArray = ByteArray(0),
) {
    val mainBytes: ByteArray get() = main_regular
    val size1Bytes: ByteArray get() = size1_regular
    val size2Bytes: ByteArray get() = size2_regular
    val size3Bytes: ByteArray get() = size3_regular
    val size4Bytes: ByteArray get() = size4_regular
}

/** The platform's fonts, used until the KaTeX fonts have loaded (no font bytes: ink falls back to the text box). */
fun systemLatexFontFamilies(): LatexFontFamilies = LatexFontFamilies(
    main = FontFamily.Serif, math = FontFamily.Serif, ams = FontFamily.Serif, sansSerif = FontFamily.SansSerif,
    monospace = FontFamily.Monospace, caligraphic = FontFamily.Cursive, fraktur = FontFamily.Serif,
    script = FontFamily.Cursive, size1 = FontFamily.Serif, size2 = FontFamily.Serif, size3 = FontFamily.Serif,
    size4 = FontFamily.Serif,
)

/** Everything a node is measured with. */
data class RenderContext(
    val fontSize: TextUnit,
    val color: Color,
    val errorColor: Color,
    val baseFontSize: TextUnit = fontSize,
    val mathStyle: MathStyle = MathStyle.DISPLAY,
    /** Inside denominators and subscripts: superscripts sit lower. */
    val isCramped: Boolean = false,
    val fontWeight: FontWeight? = null,
    val fontStyle: FontStyle? = null,
    val fontFamily: FontFamily? = null,
    /** The \math… variant in force (mathbf, mathrm …), null for plain math. */
    val fontVariant: String? = null,
    val fontFamilies: LatexFontFamilies? = null,
    /** True when a variant chose the family: letters keep it instead of math italic. */
    val isVariantFontFamily: Boolean = false,
    val layoutHints: LineBreakingConfig = LineBreakingConfig(),
    val mathFontProvider: MathFontProvider? = null,
    val textDirection: TextDirection = TextDirection.Ltr,
    val equationNumberingState: EquationNumberingState? = null,
)

fun RenderContext.textStyle(): TextStyle = TextStyle(
    color = color,
    fontSize = fontSize,
    fontWeight = fontWeight,
    fontStyle = fontStyle,
    fontFamily = fontFamily,
    textDirection = textDirection,
)

/** The configured KaTeX families (loaded once, system fonts until then). */
@Composable
fun resolveFontFamilies(config: LatexConfig): LatexFontFamilies = rememberDefaultLatexFonts()

@Composable
@JvmName("resolveFontFamiliesOf")
fun LatexConfig.resolveFontFamilies(): LatexFontFamilies = resolveFontFamilies(this)

fun resolveThemeColors(config: LatexConfig, isDarkTheme: Boolean): LatexTheme =
    config.theme ?: if (isDarkTheme) LatexTheme.dark() else LatexTheme.light()

@JvmName("resolveThemeColorsOf")
fun LatexConfig.resolveThemeColors(isDarkTheme: Boolean): LatexTheme = resolveThemeColors(this, isDarkTheme)

fun LatexConfig.toContext(isDarkTheme: Boolean, fontFamilies: LatexFontFamilies, fontProvider: MathFontProvider): RenderContext {
    val theme = resolveThemeColors(this, isDarkTheme)
    return RenderContext(
        fontSize = fontSize,
        color = theme.textColor,
        errorColor = theme.errorColor,
        fontFamily = fontFamilies.main,
        fontFamilies = fontFamilies,
        layoutHints = lineBreakingConfig,
        mathFontProvider = fontProvider,
    )
}
