package com.zenmerex.app.ui.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.em
import com.zenmerex.app.ui.theme.MonoFamily

/**
 * Markdown support for the text input: formatting toggles that edit the raw
 * markdown source, GFM table column alignment that keeps raw-source cursor
 * offsets via an [OffsetMapping], and a regex-based inline annotator.
 */
object MarkdownInput {
    // --- Formatting toggles ---

    fun toggle(value: TextFieldValue, format: MdFormat): TextFieldValue {
        val m = format.marker
        val text = value.text
        val s = value.selection.min
        val e = value.selection.max
        val sel = text.substring(s, e)
        // marker directly outside the selection
        if (s >= m.length && e + m.length <= text.length &&
            text.substring(s - m.length, s) == m && text.substring(e, e + m.length) == m
        ) {
            val newText = text.substring(0, s - m.length) + sel + text.substring(e + m.length)
            return TextFieldValue(newText, TextRange(s - m.length, e - m.length))
        }
        // selection itself is wrapped in markers
        if (sel.length >= m.length * 2 && sel.startsWith(m) && sel.endsWith(m)) {
            val inner = sel.substring(m.length, sel.length - m.length)
            val newText = text.substring(0, s) + inner + text.substring(e)
            return TextFieldValue(newText, TextRange(s, s + inner.length))
        }
        // wrap — keep edge whitespace outside, so markers stay emphasis-valid
        val leading = sel.length - sel.trimStart().length
        val trailing = sel.length - sel.trimEnd().length
        val core = sel.trim()
        if (core.isEmpty()) { // nothing to wrap: drop in a pair and sit between
            val newText = text.substring(0, s) + m + m + text.substring(e)
            return TextFieldValue(newText, TextRange(s + m.length))
        }
        val wrapped = sel.substring(0, leading) + m + core + m + sel.substring(sel.length - trailing)
        val newText = text.substring(0, s) + wrapped + text.substring(e)
        val cs = s + leading
        return TextFieldValue(newText, TextRange(cs + m.length, cs + m.length + core.length))
    }

    /** Per-line prefix (headings/lists/quote), toggled across all selected lines. */
    fun toggleLinePrefix(value: TextFieldValue, prefix: String): TextFieldValue {
        val text = value.text
        val start = value.selection.min
        val ls = text.lastIndexOf('\n', start - 1) + 1
        val le = text.indexOf('\n', value.selection.max).let { if (it < 0) text.length else it }
        val block = text.substring(ls, le)
        val lines = block.split('\n')
        val re = when {
            prefix == "- " -> listItem
            prefix == "- [ ] " -> taskItem
            prefix.startsWith("#") -> Regex("")
            else -> Regex("^" + Regex.escape(prefix))
        }
        // the sibling list prefix is swapped out rather than stacked
        val other = when (prefix) {
            "- " -> taskItem
            "- [ ] " -> listItem
            else -> null
        }
        val present = lines.filter { it.isNotBlank() }
            .let { it.isNotEmpty() && it.all { l -> re.containsMatchIn(l) } }
        fun strip(l: String) = re.replaceFirst(l, "")
        val newBlock = lines.joinToString("\n") { line ->
            when {
                present -> strip(line)
                line.isBlank() && lines.size > 1 -> line // keep blank lines inside a multi-line range
                else -> {
                    val base = other?.replaceFirst(line, "") ?: line
                    prefix + strip(base)
                }
            }
        }
        val newText = text.substring(0, ls) + newBlock + text.substring(le)
        val delta = newBlock.length - block.length
        return if (value.selection.collapsed) {
            val newCur = (value.selection.start + delta).coerceIn(ls, ls + newBlock.length)
            TextFieldValue(newText, TextRange(newCur))
        } else {
            TextFieldValue(newText, TextRange(ls, le + delta))
        }
    }

    /** Cycles the heading level: none → ## → ### → none; any other level is stripped. */
    fun cycleHeading(value: TextFieldValue): TextFieldValue {
        val text = value.text
        val ls = text.lastIndexOf('\n', value.selection.min - 1) + 1
        val level = Regex("").find(text.substring(ls))?.groupValues?.get(1)?.length ?: 0
        val target = when (level) { 0 -> "## "; 2 -> "### "; else -> "" }
        val toggled = toggleLinePrefix(value, "# ") // strips the current heading
        val dev = if (level != 0) toggled else value
        return if (target.isEmpty()) dev else {
            // re-prefix every line of the block with the new level
            val end = dev.text.indexOf('\n', dev.selection.max).let { if (it < 0) dev.text.length else it }
            val block = dev.text.substring(ls, end)
            val lines = block.split('\n')
            val newBlock = lines.joinToString("\n") { line ->
                // list and task prefixes give way to the heading
                if (line.isBlank() && lines.size > 1) line
                else target + taskItem.replaceFirst(listItem.replaceFirst(line, ""), "")
            }
            val newText = dev.text.substring(0, ls) + newBlock + dev.text.substring(end)
            val delta = newBlock.length - block.length
            if (dev.selection.collapsed) {
                TextFieldValue(newText, TextRange((dev.selection.start + delta).coerceIn(ls, ls + newBlock.length)))
            } else {
                TextFieldValue(newText, TextRange(ls, end + delta))
            }
        }
    }

    /** Toggle a marker on the word under the cursor (or the selection, via [toggle]). */
    fun toggleWord(value: TextFieldValue, format: MdFormat): TextFieldValue {
        if (!value.selection.collapsed) return toggle(value, format)
        val m = format.marker
        val text = value.text
        val c = value.selection.start
        // collapsed cursor inside a wrapped run: unwrap it
        val run = runAround(text, c, m)
        if (run != null) {
            val inner = text.substring(run.first + m.length, run.last + 1 - m.length)
            val newText = text.substring(0, run.first) + inner + text.substring(run.last + 1)
            return TextFieldValue(newText, TextRange((c - m.length).coerceIn(run.first, run.first + inner.length)))
        }
        // otherwise wrap the word under the cursor (or insert an empty pair)
        var s = c
        while (s > 0 && text[s - 1].isLetterOrDigit()) s--
        var e = c
        while (e < text.length && text[e].isLetterOrDigit()) e++
        if (s == e) return toggle(value, format) // no word: insert a pair, cursor between
        val newText = text.substring(0, s) + m + text.substring(s, e) + m + text.substring(e)
        return TextFieldValue(newText, TextRange(c + m.length))
    }

    /** The marker-wrapped run on the cursor's line that encloses [at], if any. */
    private fun runAround(text: String, at: Int, m: String): IntRange? {
        val ls = text.lastIndexOf('\n', at - 1) + 1
        val le = text.indexOf('\n', at).let { if (it < 0) text.length else it }
        var i = text.indexOf(m, ls)
        while (i in ls until le) {
            val j = text.indexOf(m, i + m.length)
            if (j < 0 || j >= le) break
            if (i + m.length <= at && at <= j) return i until j + m.length
            i = text.indexOf(m, j + m.length)
        }
        return null
    }

    enum class Mark { Heading, Bold, Bullet, Task }

    /** What the cursor is inside (by raw source). */
    fun marksAt(value: TextFieldValue): Set<Mark> {
        val text = value.text
        val at = value.selection.start.coerceIn(0, text.length)
        val ls = text.lastIndexOf('\n', at - 1) + 1
        val le = text.indexOf('\n', at).let { if (it < 0) text.length else it }
        val line = text.substring(ls, le)
        return buildSet {
            if (Regex("").containsMatchIn(line)) add(Mark.Heading)
            if (taskItem.containsMatchIn(line)) add(Mark.Task)
            else if (listItem.containsMatchIn(line)) add(Mark.Bullet)
            if (runAround(text, at, "**") != null) add(Mark.Bold)
        }
    }

    /** Insert [insert] at the cursor (or replacing the selection), cursor after. */
    fun insert(value: TextFieldValue, insert: String): TextFieldValue {
        val s = value.selection.min
        val newText = value.text.substring(0, s) + insert + value.text.substring(value.selection.max)
        return TextFieldValue(newText, TextRange(s + insert.length))
    }

    /**
     * Insert a starter table after the selection, on its own lines, with the
     * first column name selected.
     */
    fun insertTable(value: TextFieldValue): TextFieldValue {
        val text = value.text
        val cur = value.selection.max
        val before = if (cur == 0 || text[cur - 1] == '\n') "" else "\n"
        val after = if (cur >= text.length || text[cur] == '\n') "" else "\n"
        val tableText = "| Столбец 1 | Столбец 2 |\n| --- | --- |\n|  |  |\n"
        val newText = text.substring(0, cur) + before + tableText + after + text.substring(cur)
        val ts = cur + before.length + 2 // skip the leading "| "
        return TextFieldValue(newText, TextRange(ts, ts + "Столбец 1".length))
    }

    /**
     * Pad `|` columns of the raw-source tables so they read as a grid while
     * typing. Returns the new text plus an [OffsetMapping] (added spaces are
     * "inserted" chars), so annotators render over the padded text while the
     * field keeps its raw, un-padded offsets.
     */
    class Aligned(val text: String, val mapping: OffsetMapping)

    fun alignTables(text: String): Aligned {
        val lines = text.split('\n')
        val starts = IntArray(lines.size)
        var off = 0
        for (i in lines.indices) { starts[i] = off; off += lines[i].length + 1 }

        data class Padding(val at: Int, val spaces: String)
        val pads = mutableListOf<Padding>()

        var inFence = false
        var i = 0
        while (i < lines.size) {
            if (lines[i].trimStart().startsWith("```")) {
                inFence = !inFence; i++; continue
            }
            if (inFence || !tableLine.matches(lines[i])) { i++; continue }
            var j = i; while (j < lines.size && tableLine.matches(lines[j])) j++
            if (j - i >= 2) { // a block needs at least two rows to align
                val block = (i until j).map { ln ->
                    // unescaped pipes = cell edges
                    val l = lines[ln]
                    l.indices.filter { l[it] == '|' && (it == 0 || l[it - 1] != '\\') }
                }
                val cols = block.maxOf { it.size - 1 }
                val width = IntArray(cols) { c -> block.maxOf { pr -> if (c + 1 < pr.size) pr[c + 1] - pr[c] - 1 else 0 } }
                for ((row, pipes) in block.withIndex()) {
                    val isDelim = delimiterLine.matches(lines[i + row])
                    for (c in 0 until pipes.size - 1) {
                        val pad = width[c] - (pipes[c + 1] - pipes[c] - 1)
                        if (pad > 0) {
                            // delimiter rows pad right after the last dash so
                            // `|:---:|` keeps its colon flush to the right pipe
                            val cell = lines[i + row].substring(pipes[c] + 1, pipes[c + 1])
                            val at = if (isDelim && '-' in cell) pipes[c] + 1 + cell.lastIndexOf('-') + 1 else pipes[c + 1]
                            pads.add(Padding(starts[i + row] + at, (if (isDelim) "-" else " ").repeat(pad)))
                        }
                    }
                }
            }
            i = j
        }
        if (pads.isEmpty()) return Aligned(text, OffsetMapping.Identity)

        pads.sortBy { it.at }
        val sb = StringBuilder(text.length + pads.sumOf { it.spaces.length })
        var last = 0
        for (p in pads) { sb.append(text, last, p.at).append(p.spaces); last = p.at }
        sb.append(text, last, text.length)

        val origAt = IntArray(pads.size) { pads[it].at }
        val insLen = IntArray(pads.size) { pads[it].spaces.length }
        val mapping = object : OffsetMapping {
            // original→transformed: insertions before the cursor push it right
            override fun originalToTransformed(offset: Int): Int {
                var shift = 0
                for (k in origAt.indices) { if (origAt[k] < offset) shift += insLen[k] else break }
                return offset + shift
            }
            // transformed→original: inside a padding run, snap to the
            // original insertion point
            override fun transformedToOriginal(offset: Int): Int {
                var shift = 0
                for (k in origAt.indices) {
                    val start = origAt[k] + shift
                    if (offset <= start) return offset - shift
                    if (offset <= start + insLen[k]) return origAt[k]
                    shift += insLen[k]
                }
                return (offset - shift).coerceAtMost(text.length)
            }
        }
        return Aligned(sb.toString(), mapping)
    }

    // --- Author-time table repair (raw source) ---

    /**
     * Make GFM pipe tables robust:
     *  - inserts the **header separator** (`| --- | --- |`) when a table has a
     *    header row but no delimiter;
     *  - puts a **blank line before** a table that directly follows a paragraph
     *    line.
     * Fenced code blocks are left untouched.
     */
    fun fixTables(text: String): String {
        val lines = text.split('\n')
        val out = ArrayList<String>(lines.size + 4)
        var inFence = false
        for (i in lines.indices) {
            val line = lines[i]
            if (line.trimStart().startsWith("```")) inFence = !inFence
            val prev = lines.getOrNull(i - 1)
            val next = lines.getOrNull(i + 1)
            val isHeaderRow = !inFence && tableLine.matches(line) && (prev == null || !tableLine.matches(prev))
            val start = isHeaderRow && next != null && tableLine.matches(next)
            // a table right under a non-blank paragraph gets a blank line
            if (start && prev != null && prev.isNotBlank()) out.add("")
            out.add(line)
            // first table row with no separator following -> synthesize one
            if (start && !delimiterLine.matches(next!!)) {
                val cols = line.trim().removePrefix("|").removeSuffix("|").split('|').size
                out.add((1..cols).joinToString(" | ", prefix = "| ", postfix = " |") { "---" })
            }
        }
        return out.joinToString("\n")
    }

    /**
     * [fixTables] plus a **blank line after any blockquote line** that is
     * directly followed by a non-blank, non-quote line.
     */
    fun forDisplay(text: String) = fixTables(text).let { fixed ->
        val lines = fixed.split('\n')
        val out = ArrayList<String>(lines.size + 4)
        var inFence = false
        for (i in lines.indices) {
            val line = lines[i]
            if (line.trimStart().startsWith("```")) inFence = !inFence
            out.add(line)
            val next = lines.getOrNull(i + 1)
            if (!inFence && line.trimStart().startsWith(">") && next != null) {
                if (next.isNotBlank() && !next.trimStart().startsWith(">")) out.add("")
            }
        }
        out.joinToString("\n")
    }

    // --- Inline / line annotation (raw source) ---

    private val listItem = Regex("")
    private val taskItem = Regex("")
    private val tableLine = Regex("")
    private val delimiterLine = Regex("")
    private val bold = Regex("")
    private val italic = Regex("")
    private val strike = Regex("")
    private val code = Regex("")
    private val heading = Regex("")
    private val quote = Regex("")
    private val tableRow = Regex("")
    private val bulletMark = Regex("")
    private val taskLine = Regex("")
    private val link = Regex("")
    private val boxMark = Regex("")
    private const val BOX = 2 // width of a rendered checkbox
    const val BULLET_PREFIX = "- "
    const val TASK_PREFIX = "- [ ] "

    fun continueList(before: TextFieldValue, after: TextFieldValue): TextFieldValue? {
        val t = after.text
        val s = after.selection.start
        if (!after.selection.collapsed || t.length != before.text.length + 1 || s == 0) return null
        if (t[s - 1] != '\n' || t.substring(0, s - 1) + t.substring(s) != before.text) return null
        val ls = t.lastIndexOf('\n', s - 2) + 1
        val line = t.substring(ls, s - 1)
        val taskItem = taskItem.find(line)
        val item = taskItem ?: listItem.find(line) ?: return null
        val body = line.substring(item.range.last + 1)
        if (body.isBlank()) { // second Enter on an empty item ends the list
            val newText = t.substring(0, ls) + t.substring(s)
            return TextFieldValue(newText, TextRange(ls))
        }
        val next = if (taskItem != null) TASK_PREFIX else item.value
        val newText = t.substring(0, s) + next + t.substring(s)
        return TextFieldValue(newText, TextRange(s + next.length))
    }

    /**
     * Inline annotation over raw source: fades the markdown markers to
     * [marker] and restyles whole structures (headings, quotes, table rows) —
     * the result stays exactly [text].length characters so cursor offsets are
     * untouched. With [note] set, heading sizes, quotes, bullets, task lines
     * and links get the richer look.
     */
    fun annotate(
        text: String,
        marker: Color,
        accent: Color,
        note: Color? = null,
    ): AnnotatedString {
        val b = AnnotatedString.Builder(text)
        val faint = SpanStyle(color = marker)
        // heading markers recede but keep the # count
        heading.findAll(text).forEach { m ->
            val level = m.groupValues[1].length
            val scale = if (note != null) {
                when (level) { 1 -> 24f; 2 -> 22f; 3 -> 19f; else -> 17f } / 16f
            } else {
                (1.35f - (level - 1) * 0.1f).coerceAtLeast(1f)
            }
            b.addStyle(
                SpanStyle(fontSize = scale.em, fontWeight = FontWeight.Bold),
                m.range.first,
                m.range.last + 1,
            )
            b.addStyle(faint, m.range.first, m.range.first + level + 1)
        }
        quote.findAll(text).forEach { m ->
            b.addStyle(
                if (note != null) SpanStyle(color = note) else SpanStyle(color = accent, fontStyle = FontStyle.Italic),
                m.range.first + 2,
                m.range.last + 1,
            )
            b.addStyle(faint, m.range.first, m.range.first + 2)
        }
        if (note != null) {
            bulletMark.findAll(text).forEach { m ->
                // bullet markers recede
                m.groups[1]?.let { b.addStyle(faint, it.range.first, it.range.last + 1) }
            }
            taskLine.findAll(text).forEach { m ->
                // with group 3 set, group 4 is struck through in the note colour
                if (m.groupValues[3].isNotBlank()) m.groups[4]?.takeIf { !it.range.isEmpty() }
                    ?.let { b.addStyle(SpanStyle(color = note, textDecoration = TextDecoration.LineThrough), it.range.first, it.range.last + 1) }
            }
            link.findAll(text).forEach { m ->
                // group 1 takes the accent colour; the rest of the link recedes
                val t = m.groups[1]!!.range
                b.addStyle(faint, m.range.first, t.first)
                b.addStyle(SpanStyle(color = accent), t.first, t.last + 1)
                b.addStyle(faint, t.last + 1, m.range.last + 1)
            }
        }
        // pipe tables: monospace rows; a delimiter row recedes and the row
        // directly above it reads as a bold header
        val rows = tableRow.findAll(text).toList()
        rows.forEachIndexed { idx, r ->
            b.addStyle(
                SpanStyle(fontFamily = MonoFamily, fontFeatureSettings = "liga 0, calt 0"),
                r.range.first,
                r.range.last + 1,
            )
            val line = r.value
            // the next row, only when it sits on the very next line
            val next = rows.getOrNull(idx + 1)
                ?.takeIf { it.range.first == r.range.last + 2 }
            when {
                delimiterLine.matches(line) -> b.addStyle(faint, r.range.first, r.range.last + 1)
                next != null && delimiterLine.matches(next.value) ->
                    b.addStyle(SpanStyle(fontWeight = FontWeight.Bold), r.range.first, r.range.last + 1)
            }
            // every cell edge recedes
            line.forEachIndexed { i, ch -> if (ch == '|') b.addStyle(faint, r.range.first + i, r.range.first + i + 1) }
        }
        fun addMarkers(m: MatchResult, open: Int, close: Int) {
            b.addStyle(faint, m.range.first, m.range.first + open)
            b.addStyle(faint, m.range.last + 1 - close, m.range.last + 1)
        }
        bold.findAll(text).forEach { m ->
            b.addStyle(SpanStyle(fontWeight = FontWeight.Bold), m.range.first, m.range.last + 1)
            addMarkers(m, 2, 2)
        }
        italic.findAll(text).forEach { m ->
            b.addStyle(SpanStyle(fontStyle = FontStyle.Italic), m.range.first, m.range.last + 1)
            addMarkers(m, 1, 1)
        }
        strike.findAll(text).forEach { m ->
            b.addStyle(SpanStyle(textDecoration = TextDecoration.LineThrough), m.range.first + 2, m.range.last - 1)
            addMarkers(m, 2, 2)
        }
        code.findAll(text).forEach { m ->
            b.addStyle(
                SpanStyle(
                    fontFamily = MonoFamily, fontFeatureSettings = "liga 0, calt 0",
                    background = marker.copy(alpha = 0.15f),
                ),
                m.range.first,
                m.range.last + 1,
            )
            addMarkers(m, 1, 1)
        }
        return b.toAnnotatedString()
    }

    /**
     * Replaces each checkbox mark in [styled] with a [BOX]-wide glyph coloured
     * [ticked] or [empty], plus the [OffsetMapping] between the raw and the
     * rendered text.
     */
    fun boxes(styled: AnnotatedString, ticked: Color, empty: Color): Pair<AnnotatedString, OffsetMapping> {
        val marks = boxMark.findAll(styled.text).mapNotNull { r ->
            r.groups[1]?.let { it.range to r.groupValues[2].isNotBlank() }
        }.toList()
        if (marks.isEmpty()) return styled to OffsetMapping.Identity

        val b = AnnotatedString.Builder()
        var last = 0
        for ((range, checked) in marks) {
            b.append(styled.subSequence(last, range.first))
            b.pushStyle(SpanStyle(color = if (checked) ticked else empty, fontWeight = FontWeight.Bold))
            b.append(if (checked) "" else "")
            b.pop()
            last = range.last + 1
        }
        b.append(styled.subSequence(last, styled.length))

        val starts = IntArray(marks.size) { marks[it].first.first }
        val ends = IntArray(marks.size) { marks[it].first.last + 1 }
        val length = styled.length
        val mapping = object : OffsetMapping {
            // inside a replaced mark, the cursor lands after its glyph
            override fun originalToTransformed(offset: Int): Int {
                var shift = 0
                for (k in starts.indices) {
                    val s = starts[k]
                    if (offset <= s) break
                    val e = ends[k]
                    if (offset < e) return s - shift + BOX
                    shift += e - s - BOX
                }
                return offset - shift
            }
            // inside a glyph, snap to the end of the original mark
            override fun transformedToOriginal(offset: Int): Int {
                var shift = 0
                for (k in starts.indices) {
                    val s = starts[k]
                    val ts = s - shift
                    if (offset <= ts) return offset + shift
                    if (offset <= ts + BOX) return ends[k]
                    shift += ends[k] - s - BOX
                }
                return (offset + shift).coerceAtMost(length)
            }
        }
        return b.toAnnotatedString() to mapping
    }
}
