/*
 * Turns bubble text into what the UI needs: a hug-contents width, the clipboard content, and an
 * AnnotatedString for simple inline markdown. [plain] refuses text with block syntax, images or
 * display math by returning null. Otherwise it walks the matches of the inline pattern in order,
 * copying the text between matches unchanged and appending each match's inner text with a style
 * chosen by which capture group matched.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import com.zenmerex.app.core.model.MessagePresentation
import com.zenmerex.app.core.text.MarkdownMath
import com.zenmerex.app.core.text.RichCopy
import com.zenmerex.app.ui.emoji.withEmojiFont
import com.zenmerex.app.ui.theme.MonoFamily
import kotlin.math.ceil

/**
 * The purely presentational side of a bubble's text: hug-contents measurement, the markdown
 * carve-outs, and inline-markdown stripping.
 */
object BubbleText {

    /**
     * The text is measured at the maximum width, then its width grows by 3% and rounds up before
     * slack is added, e.g. 200.4 px becomes ceil(206.41) = 207 plus slackPx. The width limit is
     * kept at least 1.
     */
    fun hugPx(measurer: TextMeasurer, plain: AnnotatedString, style: TextStyle, maxPx: Int, slackPx: Int): Int {
        val m = measurer.measure(withEmojiFont(plain), style, constraints = Constraints(maxWidth = maxPx.coerceAtLeast(1)))
        return ceil(m.size.width * 1.03f).toInt() + slackPx
    }

    /** Delegates to the core classifier. */
    fun isPlain(md: String): Boolean = MessagePresentation.isPlain(md)

    /**
     * The clipboard content for a bubble's own text: markdown is copied through [RichCopy.of],
     * written text through [RichCopy.asWritten].
     *
     * @param markdown whether [text] should be parsed as markdown; by default [isPlain] decides.
     */
    fun clip(text: String, markdown: Boolean = !isPlain(text)): RichCopy.Clip =
        if (markdown) RichCopy.of(text) else RichCopy.asWritten(text)

    /**
     * Renders only inline markdown that this AnnotatedString representation can carry: bold,
     * strikethrough (markers stripped), code, links as text, and italic. Anything block-level,
     * images, or display math returns null.
     */
    fun plain(md: String): AnnotatedString? {
        // The check is per line (multiline mode), so one list item or heading anywhere rejects the
        // whole text.
        if (block.containsMatchIn(md)) return null
        if (md.contains("![")) return null
        if (MarkdownMath.formulas(md).any { it.display }) return null
        return buildAnnotatedString {
            // i marks the end of the source text already appended.
            var i = 0
            inline.findAll(md).forEach { m ->
                append(md.substring(i, m.range.first))
                when {
                    // Groups are tried in pattern order: 1 and 2 are bold, 3 is strikethrough
                    // shown without styling, 4 is code, 5 is link text in semibold with the URL
                    // dropped, and 6 and 7 are italic.
                    m.groupValues[1].isNotEmpty() -> {
                        pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                        append(m.groupValues[1])
                        pop()
                    }
                    m.groupValues[2].isNotEmpty() -> {
                        pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                        append(m.groupValues[2])
                        pop()
                    }
                    m.groupValues[3].isNotEmpty() -> {
                        append(m.groupValues[3])
                    }
                    m.groupValues[4].isNotEmpty() -> {
                        // Code is set in the mono family with ligatures and contextual alternates
                        // turned off.
                        pushStyle(SpanStyle(fontFamily = MonoFamily, fontFeatureSettings = "liga 0, calt 0"))
                        append(m.groupValues[4])
                        pop()
                    }
                    m.groupValues[5].isNotEmpty() -> {
                        pushStyle(SpanStyle(fontWeight = FontWeight.SemiBold))
                        append(m.groupValues[5])
                        pop()
                    }
                    m.groupValues[6].isNotEmpty() -> {
                        pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                        append(m.groupValues[6])
                        pop()
                    }
                    m.groupValues[7].isNotEmpty() -> {
                        pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                        append(m.groupValues[7])
                        pop()
                    }
                }
                // The cursor skips the whole match, so the markers themselves are never appended.
                i = m.range.last + 1
            }
            // Appends the text after the last match, or the whole string when nothing matched.
            append(md.substring(i))
        }
    }

    /**
     * Matches table rows, code fences, bullets, ordered list items, headings, quotes and thematic
     * breaks, any of them after leading whitespace.
     */
    private val block = Regex(
        """(?m)^\s*(\||```|~~~|[-*+] |\d+[.)] |#{1,6} |>|---\s*$|\*\*\*\s*$)""",
    )
    /**
     * Single * or _ italics must not touch a letter, digit, underscore or star on the outside, nor
     * whitespace on the inside, so "snake_case_name" stays plain. Double markers come earlier in
     * the alternation and are tried first.
     */
    private val inline = Regex(
        "\\*\\*(.+?)\\*\\*|__(.+?)__|~~(.+?)~~|`([^`]+)`|" +
            "\\[([^\\]]+)]\\([^)]*\\)|" +
            "(?<![A-Za-z0-9_*])\\*(?!\\s)(.+?)(?<!\\s)\\*(?![A-Za-z0-9_*])|" +
            "(?<![A-Za-z0-9_])_(?!\\s)(.+?)(?<!\\s)_(?![A-Za-z0-9_])",
    )
}
