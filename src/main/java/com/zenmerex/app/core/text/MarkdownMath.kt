package com.zenmerex.app.core.text

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.parser.MarkdownParser

/**
 * Finds LaTeX formulas in markdown: `$…$` and `\(…\)` inline, `$$…$$` and `\[…\]` display.
 * Code spans and code blocks are left alone, and so is an escaped `\$`. A `$` opens only before
 * a non-space and closes only after one, and not before a digit, so "$5 and $10" is no formula.
 *
 * [mark] stands each formula in the text as one private-use character, so the markdown parser
 * does not read the formula's own `_` or `*`; [Marked.restore] puts the formulas back.
 */
object MarkdownMath {

    /** One formula: [source] as written, delimiters included; [tex] the LaTeX inside them. */
    data class Formula(val source: String, val tex: String, val display: Boolean) {
        /** What "copy as LaTeX" puts on the clipboard: the formula as written. */
        val copyText: String get() = source
    }

    /** [markdown] with each formula replaced by its key in [formulas]. */
    data class Marked(val markdown: String, val formulas: Map<Char, Formula>) {
        /** [text] (made from [markdown]) with each key character replaced by its formula's source. */
        fun restore(text: AnnotatedString): AnnotatedString {
            if (formulas.isEmpty() || text.none { it in formulas }) return text
            return buildAnnotatedString {
                var from = 0
                text.forEachIndexed { index, char ->
                    val formula = formulas[char] ?: return@forEachIndexed
                    append(text.subSequence(from, index))
                    append(formula.source)
                    from = index + 1
                }
                append(text.subSequence(from, text.length))
            }
        }
    }

    /** A part of a message: marked text, or a display formula that stands as its own paragraph. */
    sealed interface Part {
        data class Text(val marked: Marked) : Part
        data class Block(val formula: Formula) : Part
    }

    private class Hit(val start: Int, val end: Int, val formula: Formula)

    private val parser = MarkdownParser(GFMFlavourDescriptor())
    private val codeTypes = setOf(MarkdownElementTypes.CODE_SPAN, MarkdownElementTypes.CODE_FENCE, MarkdownElementTypes.CODE_BLOCK)

    fun has(markdown: String): Boolean = find(markdown).isNotEmpty()

    fun formulas(markdown: String): List<Formula> = find(markdown).map { it.formula }

    fun mark(markdown: String): Marked = mark(markdown, find(markdown))

    /** Display formulas alone on their lines become blocks; the text between them is marked. */
    fun split(markdown: String): List<Part> {
        val hits = find(markdown)
        val out = ArrayList<Part>()
        var from = 0
        for (hit in hits) {
            if (!hit.formula.display || !aloneOnLine(markdown, hit)) continue
            addText(markdown.substring(from, hit.start), hits, from, out)
            out += Part.Block(hit.formula)
            from = hit.end
        }
        if (from == 0) return listOf(Part.Text(mark(markdown, hits)))
        addText(markdown.substring(from), hits, from, out)
        return out
    }

    private fun addText(text: String, hits: List<Hit>, offset: Int, out: MutableList<Part>) {
        // Blank lines around a block go; what is left is still a substring of the message.
        val lead = text.length - text.trimStart('\n', '\r').length
        val body = text.trimStart('\n', '\r').trimEnd()
        if (body.isBlank()) return
        val start = offset + lead
        val inside = hits.filter { it.start >= start && it.end <= start + body.length }
            .map { Hit(it.start - start, it.end - start, it.formula) }
        out += Part.Text(mark(body, inside))
    }

    private fun aloneOnLine(md: String, hit: Hit): Boolean {
        val before = md.lastIndexOf('\n', hit.start - 1) + 1
        val after = md.indexOf('\n', hit.end).let { if (it < 0) md.length else it }
        return md.substring(before, hit.start).isBlank() && md.substring(hit.end, after).isBlank()
    }

    private fun mark(markdown: String, hits: List<Hit>): Marked {
        if (hits.isEmpty()) return Marked(markdown, emptyMap())
        val formulas = LinkedHashMap<Char, Formula>()
        var key = '\uE000'
        val text = buildString {
            var from = 0
            for (hit in hits) {
                // A key that the text already holds would be read back as a formula.
                while (key in markdown) key++
                append(markdown, from, hit.start)
                append(key)
                formulas[key] = hit.formula
                key++
                from = hit.end
            }
            append(markdown, from, markdown.length)
        }
        return Marked(text, formulas)
    }

    private fun find(md: String): List<Hit> {
        if ('$' !in md && "\\(" !in md && "\\[" !in md) return emptyList()
        val code = codeRanges(md)
        val hits = ArrayList<Hit>()
        var i = 0
        while (i < md.length) {
            val inCode = code.firstOrNull { i in it }
            if (inCode != null) {
                i = inCode.last + 1
                continue
            }
            val hit = when {
                md.startsWith("\\[", i) -> closed(md, i, "\\[", "\\]", display = true)
                md.startsWith("\\(", i) -> closed(md, i, "\\(", "\\)", display = false)
                md[i] == '\\' -> {
                    i += 2
                    continue
                }
                md.startsWith("$$", i) -> closed(md, i, "$$", "$$", display = true)
                md[i] == '$' -> dollar(md, i)
                else -> null
            }
            if (hit != null && code.none { it.first < hit.end && hit.start <= it.last }) {
                hits += hit
                i = hit.end
            } else {
                i += if (md.startsWith("$$", i)) 2 else 1
            }
        }
        return hits
    }

    private fun closed(md: String, start: Int, open: String, close: String, display: Boolean): Hit? {
        val end = md.indexOf(close, start + open.length).takeIf { it >= 0 } ?: return null
        val tex = md.substring(start + open.length, end)
        // A formula does not run over a paragraph break.
        if (tex.isBlank() || Regex("\\n[ \\t]*\\n").containsMatchIn(tex)) return null
        return Hit(start, end + close.length, Formula(md.substring(start, end + close.length), tex.trim(), display))
    }

    private fun dollar(md: String, start: Int): Hit? {
        val first = md.getOrNull(start + 1) ?: return null
        if (first.isWhitespace()) return null
        var j = start + 1
        while (j < md.length) {
            when (md[j]) {
                '\n' -> return null
                '\\' -> j++
                '$' -> if (!md[j - 1].isWhitespace() && md.getOrNull(j + 1)?.isDigit() != true) {
                    return Hit(start, j + 1, Formula(md.substring(start, j + 1), md.substring(start + 1, j), false))
                }
            }
            j++
        }
        return null
    }

    private fun codeRanges(md: String): List<IntRange> {
        if ('`' !in md && '~' !in md && "    " !in md && '\t' !in md) return emptyList()
        val tree = runCatching { parser.buildMarkdownTreeFromString(md) }.getOrNull() ?: return emptyList()
        val out = ArrayList<IntRange>()
        fun walk(node: ASTNode) {
            if (node.type in codeTypes) out += node.startOffset until node.endOffset
            else node.children.forEach(::walk)
        }
        walk(tree)
        return out
    }
}
