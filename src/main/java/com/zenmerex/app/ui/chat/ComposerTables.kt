package com.zenmerex.app.ui.chat

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.zenmerex.app.core.text.TableText

/** Splits the composer's text into editable prose parts and rendered-table
 * cards, and maps the field's single value (text + selection) to and from
 * its parts. */
internal object ComposerTables {

    fun split(text: String): List<FieldPart> {
        val lines = text.split('\n')
        val starts = IntArray(lines.size)
        var pos = 0
        for (i in lines.indices) {
            starts[i] = pos
            pos += lines[i].length + 1 // trailing newline
        }
        // Find complete tables: a pipe header row, a delimiter row, then pipe rows.
        val tables = ArrayList<Pair<Int, Int>>() // first..last line index
        var i = 0
        var fenced = false
        while (i < lines.size) {
            if (lines[i].trimStart().startsWith("```")) {
                fenced = !fenced
                i++
            } else if (!fenced && i + 1 < lines.size && TABLE_LINE.matches(lines[i]) &&
                DELIMITER_LINE.matches(lines[i + 1]) && lines[i + 1].contains('|')
            ) {
                var j = i + 2
                while (j < lines.size && TABLE_LINE.matches(lines[j]) &&
                    !lines[j].trimStart().startsWith("```")
                ) j++
                tables += i to j - 1
                i = j
            } else i++
        }
        if (tables.isEmpty()) return listOf(FieldPart.Text(0, text.length))
        val parts = ArrayList<FieldPart>()
        var cursor = 0
        for ((first, last) in tables) {
            val start = starts[first]
            val end = starts[last] + lines[last].length
            if (first > 0) parts += FieldPart.Text(cursor, start - 1)
            parts += FieldPart.Table(start, end, MdTable.parse(lines.subList(first, last + 1)))
            cursor = end + 1
        }
        val tail = parts.last().end
        // A text part after the last table, so the caret can always go there.
        parts += if (tail < text.length) {
            FieldPart.Text(tail + 1, text.length)
        } else {
            // Empty part; its leading newline is only inserted once something is typed into it.
            FieldPart.Text(text.length, text.length, lead = "\n")
        }
        return parts
    }

    /** The field-shaped slice of a text part, with selection and composition
     * shifted into it. */
    fun sub(full: TextFieldValue, part: FieldPart.Text): TextFieldValue {
        val slice = full.text.substring(part.start, part.end)
        val selection = if (full.selection.inside(part)) {
            TextRange(full.selection.start - part.start, full.selection.end - part.start)
        } else {
            TextRange(slice.length)
        }
        val composition = full.composition?.takeIf { it.inside(part) }
            ?.let { TextRange(it.start - part.start, it.end - part.start) }
        return TextFieldValue(slice, selection, composition)
    }

    private fun TextRange.inside(part: FieldPart.Text) =
        min >= part.start && max <= part.end

    /** Writes one part field's edit back into the full value — correct even when
     * the user has a range selected (replace), not just a caret. */
    fun withText(full: TextFieldValue, part: FieldPart.Text, value: TextFieldValue): TextFieldValue {
        val lead = if (part.start == part.end && value.text.isNotEmpty()) part.lead else ""
        val shift = part.start + lead.length
        return TextFieldValue(
            text = full.text.substring(0, part.start) + lead + value.text +
                full.text.substring(part.end),
            selection = TextRange(value.selection.start + shift, value.selection.end + shift),
            composition = value.composition?.let { TextRange(it.start + shift, it.end + shift) },
        )
    }

    /** Swaps an edited card back to markdown, with the caret just past the
     * table's line break. */
    fun withTable(full: TextFieldValue, part: FieldPart.Table, table: MdTable): TextFieldValue {
        val md = table.toMarkdown()
        val text = full.text.substring(0, part.start) + md + full.text.substring(part.end)
        return TextFieldValue(text, TextRange((part.start + md.length + 1).coerceAtMost(text.length)))
    }

    /** The span one edit inserted — prefix/suffix diff: the change rides on the
     * field's current selection, which contains the whole difference. */
    fun inserted(before: TextFieldValue, after: TextFieldValue): IntRange? {
        if (before.text == after.text) return null
        val prefix = before.selection.min
        val suffix = before.text.length - before.selection.max
        val end = after.text.length - suffix
        if (end < prefix ||
            !after.text.regionMatches(0, before.text, 0, prefix) ||
            !after.text.regionMatches(end, before.text, before.selection.max, suffix)
        ) return null
        return prefix until end
    }

    /** The pasted grid, when the whole pasted content is tabular data: TSV, or
     * a single GFM table with no other non-blank text. It must hold more than
     * one cell. */
    fun grid(text: String): List<List<String>>? {
        TableText.tsv(text)?.let { return it }
        val parts = split(text.trim('\n'))
        val table = (parts.singleOrNull { it is FieldPart.Table } as? FieldPart.Table)?.table ?: return null
        if (parts.any { it is FieldPart.Text && text.trim('\n').substring(it.start, it.end).isNotBlank() }) return null
        val grid = listOf(table.header) + table.rows
        return if (grid.size * table.columns > 1) grid else null
    }

    /** The paste that landed in [after], when it is a grid (see [grid]). */
    fun pastedGrid(before: TextFieldValue, after: TextFieldValue): List<List<String>>? =
        inserted(before, after)?.let { grid(after.text.substring(it.first, it.last + 1)) }

    // A paste that is a TSV grid or contains at least one complete table stays in
    // the document as markdown: TSV grids convert to GFM, prose around it stays,
    // and the caret lands after the pasted table.
    fun pastedTable(before: TextFieldValue, after: TextFieldValue): TextFieldValue? {
        val inserted = inserted(before, after) ?: return null
        // Very short pastes are left alone.
        if (inserted.count() < 3) return null
        val afterText = after.text
        // Leading and trailing line breaks of the paste are not part of the table.
        var first = inserted.first
        var end = inserted.last + 1
        while (first < end && (afterText[first] == '\n' || afterText[first] == '\r')) first++
        while (end > first && (afterText[end - 1] == '\n' || afterText[end - 1] == '\r')) end--
        val beforePaste = afterText.substring(0, first)
        // A paste inside a code fence stays plain text.
        if (beforePaste.split('\n').count { it.trimStart().startsWith("```") } % 2 == 1) return null
        val pasted = afterText.substring(first, end)
        val parsed = TableText.tsv(pasted)
        val md = parsed?.let { if (it[0].size <= 2 && it.all { r -> r[0].isBlank() }) null else TableText.markdown(it) }
            ?: pasted.takeIf { p -> split(p).any { it is FieldPart.Table } }
            ?: return null

        val rest = afterText.substring(inserted.last + 1)
        val endsInTable = TABLE_LINE.matches(md.substringAfterLast('\n'))
        // Keep the pasted table on its own lines, with a blank line against an
        // adjacent table row so the two don't merge.
        val beforeBreak = if (beforePaste.isEmpty() || !TABLE_LINE.matches(md.substringBefore('\n'))) {
            ""
        } else {
            val atLineStart = beforePaste.endsWith('\n')
            (if (atLineStart) "" else "\n") +
                if (TABLE_LINE.matches((if (atLineStart) beforePaste.dropLast(1) else beforePaste).substringAfterLast('\n'))) "\n" else ""
        }
        val afterBreak = if (rest.isEmpty() || !endsInTable) {
            ""
        } else {
            val atLineEnd = rest.startsWith('\n')
            (if (atLineEnd) "" else "\n") +
                if (TABLE_LINE.matches((if (atLineEnd) rest.drop(1) else rest).substringBefore('\n'))) "\n" else ""
        }
        val text = beforePaste + beforeBreak + md + afterBreak + rest
        var caret = beforePaste.length + beforeBreak.length + md.length
        if (endsInTable && caret < text.length) caret += 1
        return TextFieldValue(text, TextRange(caret))
    }

    /** Removes a table along with one of its surrounding line breaks, so no
     * blank line is left behind. */
    fun withoutTable(full: TextFieldValue, part: FieldPart.Table): TextFieldValue {
        val start = if (part.start > 0) part.start - 1 else part.start
        val end = if (part.start == 0 && part.end < full.text.length) part.end + 1 else part.end
        val text = full.text.substring(0, start) + full.text.substring(end)
        return TextFieldValue(text, TextRange(start.coerceAtMost(text.length)))
    }

    private val TABLE_LINE = Regex("""^\s*\|.*\|\s*$""")
    private val DELIMITER_LINE = Regex("""^\s*\|?[\s:|-]+\|[\s:|-]*$""")
}
