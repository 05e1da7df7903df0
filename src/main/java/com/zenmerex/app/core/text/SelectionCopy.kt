package com.zenmerex.app.core.text

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextDecoration
import com.zenmerex.app.ui.theme.MonoFamily

/**
 * Renders a text selection (an [AnnotatedString] carrying its own inline styles + link
 * annotations) into a [RichCopy.Clip]: the plain text, plus HTML and markdown forms that
 * keep the bold / italic / strikethrough / code / link formatting.
 *
 * Nothing is added beyond the marks themselves and nothing selected is dropped; paragraph
 * breaks come only from newlines already in the selection.
 */
object SelectionCopy {

    /** The formatting active across a run of the selection. */
    private data class Look(
        val bold: Boolean = false,
        val italic: Boolean = false,
        val strike: Boolean = false,
        val code: Boolean = false,
        val url: String? = null,
    ) {
        val plain: Boolean get() = !bold && !italic && !strike && !code && url == null
    }

    /**
     * Build a [RichCopy.Clip] from the selected [AnnotatedString]. Returns null when nothing
     * is selected or when the selection carries no formatting at all.
     */
    fun of(selected: AnnotatedString): RichCopy.Clip? {
        val text = selected.text
        // An empty selection returns null before any cutting, so the cut list below always holds
        // two distinct ends.
        if (text.isEmpty()) return null

        // Links and spans can start/end mid-run; cut the text on every boundary so each
        // piece carries one consistent look.
        val links = selected.getLinkAnnotations(0, text.length)
            .filter { it.item is LinkAnnotation.Url }
        // Sorted and deduplicated; 0 and the length are always present, so every character falls
        // in exactly one run.
        val cuts = sortedSetOf(0, text.length)
        selected.spanStyles.forEach { cuts += it.start.coerceIn(0, text.length); cuts += it.end.coerceIn(0, text.length) }
        links.forEach { cuts += it.start.coerceIn(0, text.length); cuts += it.end.coerceIn(0, text.length) }
        val cutList = cuts.toList()

        val runs = ArrayList<Pair<String, Look>>()
        for (i in 0 until cutList.size - 1) {
            val s = cutList[i]; val e = cutList[i + 1]
            if (s >= e) continue
            // Runs never straddle a link boundary, so a link either covers the whole run or none
            // of it.
            val url = links.firstOrNull { it.start <= s && e <= it.end }?.let { (it.item as LinkAnnotation.Url).url }
            // Link text is never marked bold; semibold or heavier counts as bold elsewhere.
            val covering = selected.spanStyles.filter { it.start <= s && e <= it.end }.map { it.item }
            val look = Look(
                bold = url == null && covering.any { (it.fontWeight?.weight ?: 0) >= 600 },
                italic = covering.any { it.fontStyle == FontStyle.Italic },
                strike = covering.any { it.textDecoration?.contains(TextDecoration.LineThrough) == true },
                code = covering.any { it.fontFamily == MonoFamily || it.fontFamily == FontFamily.Monospace },
                url = url,
            )
            val last = runs.lastOrNull()
            // Adjacent runs with an equal look are merged so marks are not split, e.g. bold "a"
            // then bold "b" give one <strong>ab</strong>.
            if (last != null && last.second == look) runs[runs.size - 1] = (last.first + text.substring(s, e)) to look
            else runs.add(text.substring(s, e) to look)
        }

        val hasFormatting = runs.any { !it.second.plain }
        // A selection with no formatting returns null rather than a clip whose HTML and markdown
        // carry no marks.
        if (!hasFormatting) return null
        return RichCopy.Clip(
            text,
            runs.joinToString("") { html(it.first, it.second) },
            runs.joinToString("") { markdown(it.first, it.second) },
        )
    }

    /**
     * The & is replaced first; done later it would turn each &lt; made here into &amp;lt;.
     */
    private fun escape(s: String) = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Marks wrap only the non-whitespace core of [s]; the leading and trailing whitespace
     * stays outside the marks, escaped, with newlines as `<br>`.
     */
    private fun html(s: String, look: Look): String {
        if (look.plain) return escape(s).replace("\n", "<br>")
        val core = s.trim { isGap(it) }
        // A whitespace-only run gets no marks, so a bold space never yields an empty <strong>.
        if (core.isEmpty()) return escape(s).replace("\n", "<br>")
        // The core begins with a non-gap character, so its first occurrence starts right after the
        // all-gap lead.
        val lead = s.substring(0, s.indexOf(core))
        val trail = s.substring(lead.length + core.length)
        return escape(lead).replace("\n", "<br>") + mark(core, look) + escape(trail).replace("\n", "<br>")
    }

    /**
     * Nesting runs from code innermost to link outermost: bold italic link text gives <a
     * href="..."><strong><em>t</em></strong></a>.
     */
    private fun mark(core: String, look: Look): String {
        var h = escape(core).replace("\n", "<br>")
        if (look.code) h = "<code>$h</code>"
        if (look.strike) h = "<s>$h</s>"
        if (look.italic) h = "<em>$h</em>"
        if (look.bold) h = "<strong>$h</strong>"
        if (look.url != null) h = "<a href=\"${escape(look.url)}\">$h</a>"
        return h
    }

    /** Markdown twin of [html]: marks wrap only the core, whitespace ends stay outside. */
    private fun markdown(s: String, look: Look): String {
        if (look.plain) return s
        val core = s.trim { isGap(it) }
        // As in html, whitespace alone gets no marks, e.g. bold "Hi there " gives "**Hi there** ".
        if (core.isEmpty()) return s
        val lead = s.substring(0, s.indexOf(core))
        val trail = s.substring(lead.length + core.length)
        var h = core
        if (look.code) h = "`$h`"
        if (look.strike) h = "~~$h~~"
        if (look.italic) h = "*$h*"
        if (look.bold) h = "**$h**"
        if (look.url != null) h = "[$h](${look.url})"
        return lead + h + trail
    }

    /**
     * isSpaceChar also counts the no-break space as a gap.
     */
    private fun isGap(c: Char) = c.isWhitespace() || Character.isSpaceChar(c)
}
