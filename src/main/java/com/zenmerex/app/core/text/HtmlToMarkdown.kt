package com.zenmerex.app.core.text

/**
 * Converts an HTML fragment or document to Markdown without an HTML parser
 * library and without silently dropping structure or text.
 *
 * It tokenizes the markup itself, then emits Markdown with a small state
 * machine. Elements it understands are transformed; anything it does not
 * understand is *unwrapped* - its markup disappears but its text is kept - so
 * an unknown or broken tag never nulls out the content around it.
 *
 * Handled: blank-line-separated blocks, <br> and <hr>, headings, ordered and
 * unordered lists with nesting, <blockquote>, links, <b>/<strong>,
 * <i>/<em>/<cite>, <s>/<strike>/<del>, <u>/<ins>, inline <code>, <pre> fences,
 * character references and HTML comments. Inline styling on <span>/<font> is
 * mapped too: bold, italic and strikethrough CSS become the matching markers.
 *
 * Tables are rendered through [TableText] as a markdown table so the model
 * reads them in-band alongside everything else. A single-cell "table" becomes
 * its cell.
 *
 * `<script>` and `<style>` content is dropped up to the matching closing tag;
 * an unclosed one drops everything to the end of the input.
 */
object HtmlToMarkdown {
    // ---- tokenizer model --------------------------------------------------

    private sealed interface Token
    private class Text(val text: String) : Token
    private class Tag(val name: String, val closing: Boolean, val attrs: Map<String, String>) : Token

    // ---- public entry -----------------------------------------------------

    /** Convert [html] to markdown. */
    fun convert(html: String): String {
        val source = fragmentOf(html)
        val conv = Converter()
        for (token in tokenize(source)) conv.feed(token)
        return conv.finish()
    }

    /**
     * Clipboard HTML may mark the copied part with <!--StartFragment--> /
     * <!--EndFragment-->; that part is preferred when present. The contents of
     * a remaining <body> element are then taken.
     */
    private fun fragmentOf(source: String): String {
        var html = source
        val start = html.indexOf("<!--StartFragment-->")
        val end = html.indexOf("<!--EndFragment-->")
        // The start marker must come before the end marker. 20 is the length of
        // "<!--StartFragment-->", so the slice begins right after it.
        if (start in 0 until end) html = html.substring(start + 20, end)
        // Then narrow to the body element's contents.
        val body = Regex("<body[^>]*>", RegexOption.IGNORE_CASE).find(html) ?: return html
        // Keeps everything after the opening tag's '>' up to the first "</body>", or to the end
        // when there is none.
        return html.substring(body.range.last + 1).substringBefore("</body>")
    }

    // ---- tokenizer --------------------------------------------------------

    private fun tokenize(source: String): List<Token> {
        val out = mutableListOf<Token>()
        var i = 0
        while (i < source.length) {
            val lt = source.indexOf('<', i)
            if (lt < 0) {
                out.add(Text(source.substring(i))); break
            }
            if (lt > i) out.add(Text(source.substring(i, lt)))
            // HTML comment.
            if (source.startsWith("<!--", lt)) {
                val end = source.indexOf("-->", lt)
                // An unterminated comment hides everything to the end of input.
                i = if (end < 0) source.length else end + 3
                continue
            }
            val gt = source.indexOf('>', lt)
            if (gt < 0) {
                // A '<' with no later '>' is kept as literal text.
                out.add(Text(source.substring(lt))); break
            }
            val raw = source.substring(lt + 1, gt).trim()
            i = gt + 1
            if (raw.startsWith("!") || raw.startsWith("?")) continue // declaration / PI
            // Something like "< 3" or "<3>" is not a tag, so the whole span is kept as text.
            if (raw.isEmpty() || (!raw[0].isLetter() && raw[0] != '/')) {
                out.add(Text(source.substring(lt, i))) // literal '<' in prose
                continue
            }
            val closing = raw.startsWith("/")
            // Strips the slash of both "</p>" and "<br/>", leaving the bare name and attributes.
            val body = raw.removePrefix("/").removeSuffix("/").trim()
            val name = body.takeWhile { !it.isWhitespace() }.lowercase()
            // <script>/<style>: drop everything up to the matching close; an
            // unclosed one drops to the end of input.
            if (name == "script" || name == "style") {
                if (!closing) {
                    val close = source.indexOf("</$name", i, ignoreCase = true)
                    // Resumes after the '>' of the closing tag; without one, the rest of the input
                    // is dropped.
                    i = if (close < 0) source.length else source.indexOf('>', close).let { if (it < 0) source.length else it + 1 }
                }
                continue
            }
            val attrs = if (closing) emptyMap() else attrs(body.substring(name.length))
            out.add(Tag(name, closing, attrs))
        }
        return out
    }

    private val attrRe = Regex("""([a-zA-Z_:][-a-zA-Z0-9_:.]*)\s*(?:=\s*(?:"([^"]*)"|'([^']*)'|([^\s"'>]+)))?""")

    private fun attrs(s: String): Map<String, String> = buildMap {
        for (m in attrRe.findAll(s)) {
            val k = m.groupValues[1].lowercase()
            // Attributes without a value map to "". A repeated attribute keeps its last value.
            put(k, decode(m.groups[2]?.value ?: m.groups[3]?.value ?: m.groups[4]?.value ?: ""))
        }
    }

    // ---- entity decoding ----------------------------------------------------

    private val named = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'",
        "nbsp" to " ", "copy" to "©", "reg" to "®", "hellip" to "…", "mdash" to "—",
        "ndash" to "–", "laquo" to "«", "raquo" to "»", "bull" to "•", "middot" to "·",
        "rsquo" to "’", "lsquo" to "‘", "ldquo" to "“", "rdquo" to "”",
        "euro" to "€", "deg" to "°", "times" to "×",
    )

    private fun decode(s: String): String {
        if ('&' !in s) return s
        // Only references ending in ';' are decoded; a bare "&" or "&amp" stays as written.
        return Regex("""&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);""").replace(s) { m ->
            val body = m.groupValues[1]
            when {
                body.startsWith("#x") -> body.substring(2).toIntOrNull(16)?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) }
                // Digits too large for an Int give null, so the reference is left unchanged.
                body.startsWith("#") -> body.substring(1).toIntOrNull()?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) }
                else -> named[body]
            } ?: m.value // unknown entity: leave it rather than eating a character
        }
    }

    // ---- converter --------------------------------------------------------

    private class TableBuild {
        val rows = mutableListOf<List<String>>()
        var row: ArrayList<String>? = null // current row's cells
        var cellFrom = -1                  // length of `out` when the open cell began
        var savedBreak = 0                 // break context the cell's content swallows
        var colspan = 1
        var rowspan = 1
        // Cells spanned down from earlier rows: column index -> rows still to fill.
        val spans = HashMap<Int, Int>()

        /** Fill the slots taken by cells spanning down from earlier rows. */
        fun skipSpanned(row: ArrayList<String>) {
            while ((spans[row.size] ?: 0) > 0) {
                spans[row.size] = spans[row.size]!! - 1
                row.add("")
            }
        }
    }

    private class Converter {
        private val out = StringBuilder()
        /** Open elements with the marker to flush when each closes, in open order. */
        private val marks = ArrayList<Pair<String, String>>() // (tag, marker)
        /** Nesting stacks. */
        private val lists = ArrayList<IntArray>() // index 0=ul/1=ol, itemCounter
        private var quote = 0
        private val links = ArrayList<String?>() // href per open <a>
        /** Newlines wanted before the next content: 0, 1 (line) or 2 (block). */
        private var pendingBreak = 0
        /** Inside <pre>: whitespace is preserved and no inline markup is emitted. */
        private var pre = false
        /** True at the very start of a line, where block prefixes belong. */
        private val lineStart: Boolean get() = out.isEmpty() || out.last() == '\n'

        /** The outermost open table while converting one, else null. */
        private var table: TableBuild? = null

        /** Nesting depth of tables; nested tables inside a cell are left to unwrap. */
        private var tableDepth = 0

        fun feed(t: Token) {
            when (t) {
                is Text -> text(decode(t.text))
                is Tag -> tag(t)
            }
        }

        // -- text ---------------------------------------------------------

        private fun text(raw: String) {
            // Inside a table, prose is only meaningful as a cell's content.
            val tb = table
            // Whitespace between table tags outside any cell is dropped.
            if (tb != null && tb.cellFrom < 0 && raw.isBlank()) return
            if (pre) {
                // Preformatted: keep the whitespace as it is.
                var first = true
                for (line in raw.split('\n')) {
                    if (!first) out.append('\n')
                    first = false
                    if (line.isNotEmpty()) out.append(line)
                }
                return
            }
            // Collapse runs of HTML whitespace (including newlines) since markup
            // already carries the structure.
            val collapsed = raw.replace(Regex("\\s+"), " ")
            if (collapsed.isBlank()) {
                // Whitespace-only run between inline tags.
                if (!lineStart && pendingBreak == 0 && out.isNotEmpty()) out.append(' ')
                return
            }
            val s = if (lineStart || pendingBreak > 0) collapsed.trimStart() else collapsed
            write(s)
        }

        /** Place pending breaks, then [s] itself. A no-op for empty text. */
        private fun write(s: String) {
            if (s.isEmpty()) return
            flushBreak()
            // The quote prefix is added only when the write begins a new line, one "> " per
            // blockquote level.
            if (lineStart && quote > 0) out.append("> ".repeat(quote))
            out.append(s)
        }

        /** Emit enough newlines to satisfy [pendingBreak] before the next content. */
        private fun flushBreak() {
            // Pending breaks at the very start of output are dropped, so the result never begins
            // with blank lines.
            if (out.isEmpty()) { pendingBreak = 0; return }
            // How many newlines already sit at the end.
            var trailing = 0
            var k = out.length - 1
            while (k >= 0 && out[k] == '\n') { trailing++; k-- }
            // Only the newlines still missing are added. A pending 2 after output ending in "\n"
            // appends one, so breaks never stack.
            repeat((pendingBreak - trailing).coerceAtLeast(0)) { out.append('\n') }
            pendingBreak = 0
        }

        /**
         * Breaks combine by maximum, not sum: a line break and a block break together give one
         * blank line.
         */
        private fun breakBefore(n: Int) { if (pendingBreak < n) pendingBreak = n }

        // -- helpers ------------------------------------------------------

        /**
         * Write [mark] now and remember [closing] for when the element ends;
         * callers tag the new entry with the element name.
         */
        private fun open(mark: String, closing: String = mark) {
            write(mark)
            marks.add("" to closing)
        }

        // -- elements -----------------------------------------------------

        private fun tag(t: Tag) {
            val mutedStyle = t.attrs["style"]?.lowercase().orEmpty()
            val name = t.name
            if (t.closing) {
                // A `</tr>` with no open row still ends the current cell and row.
                if (name == "tr" && tableDepth <= 1 && marks.none { it.first == "tr" }) {
                    closeCell(); endRow(); return
                }
                close(name)
                return
            }
            when (name) {
                "b", "strong" -> if (!pre) { open("**"); marks[marks.lastIndex] = name to "**" } else marks.add(name to "")
                "i", "em", "cite" -> if (!pre) { open("*"); marks[marks.lastIndex] = name to "*" } else marks.add(name to "")
                "s", "strike", "del" -> if (!pre) { open("~~"); marks[marks.lastIndex] = name to "~~" } else marks.add(name to "")
                "u", "ins" -> if (!pre) { open("__"); marks[marks.lastIndex] = name to "__" } else marks.add(name to "")
                "code", "tt", "kbd", "samp" -> if (!pre) { open("`"); marks[marks.lastIndex] = name to "`" } else marks.add(name to "")
                "pre" -> { breakBefore(2); write("```\n"); pre = true; marks.add(name to "") }
                "a" -> {
                    // A blank, fragment-only or "javascript:" href yields null; the link's text is
                    // then written plainly without brackets.
                    val href = if (pre) null else t.attrs["href"]?.takeUnless { it.isBlank() || it.startsWith("#") || it.startsWith("javascript:") }
                    links.add(href)
                    if (href != null) write("[")
                    // Record a sentinel; the link's "](href)" is emitted on close.
                    marks.add(name to "")
                }
                "br" -> { flushBreak(); if (lineStart.not() || out.isNotEmpty()) out.append('\n') else Unit }
                "hr" -> breakBefore(2)
                "ul", "ol" -> { breakBefore(if (lists.isEmpty()) 2 else 1); lists.add(intArrayOf(if (name == "ol") 1 else 0, 0)); marks.add(name to "") }
                "li" -> {
                    // The item prefix is appended directly rather than through write, so the break
                    // and quote prefix must be placed here first.
                    breakBefore(1); flushBreak()
                    val l = lists.lastOrNull()
                    // Two spaces per nesting level: a list inside a list indents its items by "
                    // ".
                    val indent = "  ".repeat((lists.size - 1).coerceAtLeast(0))
                    if (lineStart && quote > 0) out.append("> ".repeat(quote))
                    // The counter is incremented before use, so the first ordered item is "1. ".
                    // An <li> outside any list gets an unindented "- ".
                    if (l != null && l[0] == 1) { l[1]++; out.append(indent).append(l[1]).append(". ") } else out.append(indent).append("- ")
                    marks.add(name to "")
                }
                "blockquote" -> { breakBefore(2); quote++; marks.add(name to "") }
                "h1", "h2", "h3", "h4", "h5", "h6" -> {
                    // "h3" gives level 3, so "### ".
                    val level = name[1] - '0'
                    breakBefore(2); flushBreak()
                    write("#".repeat(level) + " ")
                    marks.add(name to "")
                }
                "table" -> {
                    // Only the outermost table is rendered as a grid; nested ones
                    // just count depth.
                    if (table == null) { table = TableBuild(); tableDepth = 1 } else tableDepth++
                    marks.add(name to "")
                }
                "tr" -> {
                    if (tableDepth <= 1) {
                        // A new row while one is still open closes that row first;
                        // otherwise any open cell and row are ended.
                        if (marks.any { it.first == "tr" }) close("tr") else { closeCell(); endRow() }
                        startTable()?.row = ArrayList()
                    }
                    marks.add(name to "")
                }
                "td", "th" -> {
                    if (tableDepth <= 1) {
                        // A new cell with one still open means an unclosed `</td>`.
                        closeCell()
                        val tS = startTable()
                        // The cell's rendered text is captured from the buffer, starting at this
                        // length. The outer pending break is parked and restored when the cell
                        // ends, so breaks inside the cell do not leak out.
                        tS?.cellFrom = out.length; tS?.savedBreak = pendingBreak; pendingBreak = 0
                        // Missing or non-numeric spans count as 1. Colspan is clamped to 1..50,
                        // rowspan to 1..1000.
                        tS?.colspan = t.attrs["colspan"]?.trim()?.toIntOrNull()?.coerceIn(1, 50) ?: 1
                        tS?.rowspan = t.attrs["rowspan"]?.trim()?.toIntOrNull()?.coerceIn(1, 1000) ?: 1
                    }
                    marks.add(name to "")
                }
                else -> {
                    when (name) {
                        // Block-level elements start a new paragraph.
                        "div", "footer", "header", "section", "article", "p" -> breakBefore(2)
                    }
                    // Inline styling lives in <span>/<font>: bold, italic and
                    // strikethrough CSS become the matching markers.
                    val s = mutedStyle
                    if (name == "span" || name == "font") {
                        val bold = Regex("font-weight\\s*:\\s*([A-Za-z0-9_]+)").find(s)?.groupValues?.get(1)
                        // "bold"/"bolder" count as 700, a number is taken as is, and anything else
                        // is 0. With a threshold of 600, "600" is bold and "normal" is not.
                        val weightCode = if (bold == "bold" || bold == "bolder") 700 else bold?.toIntOrNull() ?: 0
                        var pushed = false
                        if (weightCode >= 600) { write("**"); marks.add(name to "**"); pushed = true }
                        if (Regex("font-style\\s*:\\s*italic").containsMatchIn(s)) { write("*"); marks.add((if (pushed) "" else name) to "*"); pushed = true }
                        if (Regex("text-decoration[^;]*line-through").containsMatchIn(s)) { write("~~"); marks.add((if (pushed) "" else name) to "~~"); pushed = true }
                        // A sentinel entry, so the element's close tag still has an entry to pop.
                        if (!pushed) marks.add(name to "")
                    } else {
                        marks.add(name to "") // unknown: children survive, the tags vanish
                    }
                }
            }
        }

        private fun close(name: String) {
            // Find the nearest matching open element; misnested markup closes
            // outer elements early, same as a browser.
            val idx = marks.indexOfLast { it.first == name }
            if (idx < 0) return
            // Pops every element opened after the match as well, flushing their markers. A close
            // tag with no open match is ignored.
            while (marks.size > idx) {
                val (tag, marker) = marks.removeAt(marks.lastIndex)
                // Emphasis markers must not wrap whitespace.
                if (marker.isNotEmpty()) {
                    // Trailing spaces move outside the marker: "**bold " becomes "**bold** ".
                    var spaces = 0
                    while (out.isNotEmpty() && out.last() == ' ') { out.setLength(out.length - 1); spaces++ }
                    out.append(marker).append(" ".repeat(spaces))
                }
                when (tag) {
                    "pre" -> { pre = false; if (!lineStart) out.append('\n'); out.append("```"); breakBefore(2) }
                    "a" -> { val href = links.removeLastOrNull(); if (href != null) out.append("](").append(href).append(")") }
                    "ul", "ol" -> { lists.removeLastOrNull(); breakBefore(if (lists.isEmpty()) 2 else 1) }
                    "li" -> breakBefore(1)
                    "blockquote" -> { quote = (quote - 1).coerceAtLeast(0); breakBefore(2) }
                    "h1", "h2", "h3", "h4", "h5", "h6" -> breakBefore(2)
                    "td", "th" -> if (tableDepth <= 1) endCell() else out.append(' ')
                    "tr" -> if (tableDepth <= 1) { endCell(); endRow() }
                    "table" -> if (tableDepth > 1) tableDepth-- else endTable()
                    "div", "footer", "header", "section", "article", "p" -> breakBefore(2)
                }
            }
        }

        // -- tables -------------------------------------------------------

        private fun startTable(): TableBuild? {
            if (table == null) { table = TableBuild(); tableDepth = 1 }
            return table
        }

        private fun closeCell() {
            // Close the innermost open cell, if any.
            val top = marks.lastOrNull { it.first == "td" || it.first == "th" } ?: return
            close(top.first)
        }

        private fun endCell() {
            val tb = table ?: return
            if (tb.cellFrom < 0) return
            // Keeps the cell's start within the current buffer length.
            val start = tb.cellFrom.coerceAtMost(out.length)
            // Cell content is one line: collapse line breaks and surrounding space
            // so a cell reads as markdown rather than as source markup.
            val text = out.substring(start).replace(Regex("\\s+"), " ").trim()
            // The cell's text is cut back out of the buffer, so it appears only inside the table
            // rendered later, never inline.
            out.setLength(start)
            pendingBreak = tb.savedBreak
            tb.cellFrom = -1
            val row = tb.row ?: ArrayList<String>().also { tb.row = it }
            tb.skipSpanned(row)
            // A colspan of 2 and rowspan of 3 at column 0 gives [text, ""] and spans {0:2, 1:2}.
            // Each of the next two rows then gets "" in columns 0 and 1 before its own cells.
            repeat(tb.colspan) { i ->
                if (tb.rowspan > 1) tb.spans[row.size] = tb.rowspan - 1
                row.add(if (i == 0) text else "") // markdown tables have no spans
            }
        }

        private fun endRow() {
            val tb = table ?: return
            val row = tb.row ?: return
            // Cells still carried down from spanning cells above fill the row's tail.
            val spannedTail = tb.spans.filterValues { it > 0 }.keys.maxOrNull() ?: -1
            // Pads the row up to the last column still covered from above. With spans {2:1} and a
            // row of size 1, it adds "" at column 1 (no span) and at column 2, whose count drops
            // to 0.
            while (row.size <= spannedTail) { tb.spans[row.size]?.let { if (it > 0) tb.spans[row.size] = it - 1 }; row.add("") }
            // Rows without cells are not kept.
            if (row.isNotEmpty()) tb.rows.add(row)
            tb.row = null
        }

        private fun endTable() {
            endCell(); endRow()
            val tb = table ?: return
            val rows = tb.rows
            // Cleared before writing, so text written from here on is not treated as table content
            // or swallowed as inter-cell whitespace.
            table = null; tableDepth = 0
            if (rows.isEmpty()) return
            // One row with one cell is written as plain text instead of a grid.
            if (rows.size == 1 && rows[0].size == 1) {
                // A single cell: unwrap the content, keep the styling marks the
                // cell produced.
                write(rows[0][0])
                return
            }
            breakBefore(2); flushBreak()
            out.append(TableText.markdown(rows))
            breakBefore(2)
        }

        fun finish(): String {
            // Unclosed elements are closed innermost first, so their markers and link suffixes are
            // still emitted.
            while (marks.isNotEmpty()) close(marks.last().first)
            // Finishes a table left unclosed; does nothing when no table is open.
            endTable()
            val s = out.toString()
            // Strip spaces and tabs at line ends, then surrounding newlines and spaces.
            return s.replace(Regex("[ \\t]+\\n"), "\n").trim('\n', ' ')
        }
    }
}
