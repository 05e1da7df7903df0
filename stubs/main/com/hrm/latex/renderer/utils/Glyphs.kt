// Stand-in for the LaTeX renderer's glyph helpers (not served here): delimiter glyphs and their
// text context, ink bounds from the first commit's measureGlyphBounds, and the value classes
// the first commit's DelimiterRenderer and GlyphBoundsProvider fill.
package com.hrm.latex.renderer.utils

import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.hrm.latex.renderer.model.LatexFontFamilies
import com.hrm.latex.renderer.model.RenderContext

class GlyphBounds(val ascent: Float, val descent: Float, val width: Float)

class VerticalDelimiterGeometry(val width: Float, val height: Float, val strokeWidth: Float, val lineCenters: List<Float>)

/** Ink box of a glyph in a text layout: top offset below the layout's top, height and baseline from the ink top. */
class InkBounds(val inkTopOffset: Float, val inkHeight: Float, val inkBaseline: Float)

internal object InkBoundsEstimator {
    fun measurePrecise(text: String, fontSizePx: Float, fontBytes: ByteArray, firstBaseline: Float, fontWeight: Int): InkBounds? {
        if (fontBytes.isEmpty()) return null
        val bounds = measureGlyphBounds(text, fontSizePx, fontBytes, fontWeight) ?: return null
        if (bounds.ascent + bounds.descent <= 0f) return null
        return InkBounds(firstBaseline - bounds.ascent, bounds.ascent + bounds.descent, bounds.ascent)
    }
}

internal object FontResolver {
    /** The glyph drawn for a delimiter: angle brackets for < and >, the others as they are. */
    fun resolveDelimiterGlyph(delimiter: String, fontFamilies: LatexFontFamilies?): String = when (delimiter) {
        "<" -> "⟨"
        ">" -> "⟩"
        else -> delimiter
    }

    /** Upright, normal weight, in the main family, at [sizeMultiplier] times the size. */
    fun delimiterContext(context: RenderContext, delimiter: String, sizeMultiplier: Float = 1f): RenderContext = context.copy(
        fontSize = context.fontSize * sizeMultiplier,
        fontWeight = FontWeight.Normal,
        fontStyle = FontStyle.Normal,
        fontFamily = context.fontFamilies?.main ?: context.fontFamily,
    )
}
