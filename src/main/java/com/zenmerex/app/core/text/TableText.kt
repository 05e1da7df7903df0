package com.zenmerex.app.core.text

/**
 * Turns a table into plain text as a markdown pipe table, and parses tab-delimited
 * text back into a grid.
 */
object TableText {

    /** One row as a pipe-delimited line; pipes are escaped and newlines become spaces. */
    fun row(cells: List<String>) =
        cells.joinToString(" | ", prefix = "| ", postfix = " |") { it.replace("|", "\\|").replace('\n', ' ').trim() }

    /** A markdown pipe table: one row per line, with a header rule; short rows are padded. */
    fun markdown(grid: List<List<String>>): String {
        // The grid must be non-empty; maxOf and grid[0] throw on an empty list.
        val width = grid.maxOf { it.size }
        return buildString {
            append(row(grid[0].fit(width))).append('\n')
            // The first row is always treated as the header.
            append(row(List(width) { "---" }))
            grid.drop(1).forEach { append('\n').append(row(it.fit(width))) }
        }
    }

    private fun List<String>.fit(width: Int) = this + List(width - size) { "" }

    /**
     * Tab-delimited text (quoted cells, doubled quotes) -> rectangular grid, or null when
     * the text has no tab, fewer than two columns, or rows of different lengths.
     */
    fun tsv(text: String): List<List<String>>? {
        if (!text.contains('\t')) return null
        val rows = mutableListOf<List<String>>()
        var cells = mutableListOf<String>()
        val cell = StringBuilder()
        var i = 0
        var quoted = false
        var fresh = true // no cell content yet — where a quote may OPEN a quoted cell
        // Line endings become \n and one trailing newline is dropped, so it adds no empty last
        // row.
        val s = text.replace("\r\n", "\n").replace('\r', '\n').removeSuffix("\n")
        while (i < s.length) {
            val ch = s[i]
            when {
                // Inside quotes a doubled quote is one literal quote; this i++ and the one below
                // skip both.
                quoted && ch == '"' && s.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
                quoted && ch == '"' -> quoted = false
                quoted -> cell.append(ch)
                // A quote opens a quoted cell only at the cell's start; elsewhere it is kept as
                // text.
                ch == '"' && fresh -> quoted = true
                // The continue skips fresh = false, so the next character starts a new cell.
                ch == '\t' -> { cells.add(cell.toString()); cell.clear(); fresh = true; i++; continue }
                ch == '\n' -> { cells.add(cell.toString()); cell.clear(); rows.add(cells); cells = mutableListOf(); fresh = true; i++; continue }
                else -> cell.append(ch)
            }
            i++
            fresh = false
        }
        // The last cell and row are flushed here because no newline ends the text.
        cells.add(cell.toString())
        rows.add(cells)
        // Tabs only inside quotes can leave a single column, so the tab check above does not
        // ensure two.
        if (rows[0].size < 2 || rows.any { it.size != rows[0].size }) return null
        // Newlines kept inside quoted cells become spaces; e.g. a\t"b""c"\n1\t2 gives [[a, b"c],
        // [1, 2]].
        return rows.map { r -> r.map { it.replace('\n', ' ').trim() } }
    }
}
