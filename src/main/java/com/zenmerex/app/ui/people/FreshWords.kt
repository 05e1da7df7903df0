package com.zenmerex.app.ui.people

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Highlights the words a person just added with a [color] background. Purely
 * visual — the running text is untouched, this only adds a style span over the
 * output of the wrapped [inner] transformation. [range] is a character span in
 * the ORIGINAL text (as from [added]); it maps through the wrapped
 * transformation's offset mapping.
 */
class FreshWords(
    private val inner: VisualTransformation,
    private val range: TextRange,
    private val color: Color,
) : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        val base = inner.filter(text)
        val out = base.offsetMapping
        // Both ends are clamped to the current text, since range is fixed at construction while
        // the text can change.
        val from = out.originalToTransformed(range.min.coerceIn(0, text.length))
        val to = out.originalToTransformed(range.max.coerceIn(0, text.length))
        // An empty span after mapping leaves the inner result as it is.
        if (to <= from) return base
        val colored = buildAnnotatedString {
            append(base.text)
            addStyle(SpanStyle(background = color), from, to)
        }
        // The style span keeps the text length, so the inner offset mapping still holds.
        return TransformedText(colored, out)
    }

    override fun equals(other: Any?): Boolean =
        other is FreshWords && other.inner == inner && other.range == range && other.color == color

    override fun hashCode(): Int = (inner.hashCode() * 31 + range.hashCode()) * 31 + color.hashCode()

    companion object {
        /**
         * The span of text the user just ADDED (grew) going from [before] to
         * [after], or null if nothing was added (shorter or edited in place).
         * Found as the common prefix + suffix around the change.
         */
        fun added(before: TextFieldValue, after: TextFieldValue): TextRange? {
            val b = before.text
            val a = after.text
            if (a.length <= b.length) return null
            var p = 0
            // p stops at b.length, and a is strictly longer, so a[p] is always in bounds.
            while (p < b.length && b[p] == a[p]) p++
            var s = 0
            // s is capped at b.length - p so prefix and suffix never overlap. Example: b = "ac", a
            // = "abc" gives p = 1, s = 1, region [1, 2) = "b".
            while (s < b.length - p && b[b.length - 1 - s] == a[a.length - 1 - s]) s++
            // The changed region in `a` is [p, a.length - s).
            val to = a.length - s
            // Skip the leading whitespace of the addition so the span starts
            // at the first new word.
            val region = a.substring(p, to)
            val lead = region.length - region.trimStart().length
            val start = p + lead
            // An addition of only whitespace yields null.
            if (to - start <= 0) return null
            return TextRange(start, to)
        }
    }
}
