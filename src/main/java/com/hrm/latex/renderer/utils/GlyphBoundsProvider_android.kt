/*
 * Android implementation that measures the tight pixel bounds of text in a cached typeface. It
 * returns null for empty text, a missing typeface or any exception.
 */
package com.hrm.latex.renderer.utils

import android.graphics.Paint
import android.graphics.Rect

internal fun measureGlyphBounds(
    text: String,
    fontSizePx: Float,
    fontBytes: ByteArray,
    fontWeightValue: Int
): GlyphBounds? {
    if (text.isEmpty()) return null

    val typeface = GlyphTypefaceCache.get(fontBytes) ?: return null

    return try {
        val paint = Paint().apply {
            this.typeface = typeface
            textSize = fontSizePx
            isAntiAlias = true
        }

        val rect = Rect()
        paint.getTextBounds(text, 0, text.length, rect)

        // getTextBounds reports rect.top as negative above the baseline, so it is negated to give
        // the ascent; all three values are clamped at zero.
        GlyphBounds(
            ascent = (-rect.top).toFloat().coerceAtLeast(0f),
            descent = rect.bottom.toFloat().coerceAtLeast(0f),
            width = rect.width().toFloat().coerceAtLeast(0f)
        )
    } catch (_: Exception) {
        null
    }
}
