package com.zenmerex.app.ui.chat

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A grid's LAYOUT, decoupled from its content: stable ids per row and column, widths in
 * dp per column, and nothing else. Integer indices renumber the moment anything is
 * added or removed — every width would end up on the wrong column — so the content
 * keys itself by these ids instead, and only ever RENDERS at an index.
 */
data class GridLayout(
    val rows: List<Long>,
    val columns: List<Long>,
    val widths: List<Dp?>,
    val next: Long,
) {
    /** Fit the layout to a grid of this shape. */
    fun fit(rowCount: Int, columnCount: Int): GridLayout {
        // The same shape returns this. Shrinking drops trailing ids but keeps next, so those ids
        // are never minted again.
        if (rows.size == rowCount && columns.size == columnCount) return this
        // Existing ids keep their place; only a SHORTAGE mints fresh ones, ascending
        // from the counter, so an id is never reused.
        var id = next
        // Shortfall ids come from id++, and rows are fitted before columns: of(2, 3) gives rows
        // [0, 1], columns [2, 3, 4], next 5.
        fun spares(have: List<Long>, want: Int) =
            have.take(want) + List((want - have.size).coerceAtLeast(0)) { id++ }
        val newRows = spares(rows, rowCount)
        val newColumns = spares(columns, columnCount)
        // Widths fit by INDEX, trimmed or padded, independently of the ids around them.
        val growth = (columnCount - widths.size).coerceAtLeast(0)
        val newWidths = widths.take(columnCount) + List(growth) { null }
        return GridLayout(newRows, newColumns, newWidths, id)
    }

    fun withRow(at: Int) = copy(rows = rows.inserted(at, next), next = next + 1)

    fun withoutRow(at: Int) = copy(rows = rows.without(at))

    fun movedRow(from: Int, to: Int) = copy(rows = rows.moved(from, to))

    /** A whole reorder of the rows, given as one permutation. */
    fun reorderedRows(order: List<Int>) = copy(rows = order.map { rows[it] })

    /**
     * The new column takes id next and a null width at the same index, keeping widths aligned.
     */
    fun withColumn(at: Int) =
        copy(columns = columns.inserted(at, next), widths = widths.inserted(at, null), next = next + 1)

    fun withoutColumn(at: Int) = copy(columns = columns.without(at), widths = widths.without(at))

    fun movedColumn(from: Int, to: Int) =
        copy(columns = columns.moved(from, to), widths = widths.moved(from, to))

    /**
     * Unlike the other edits, an out-of-range column throws instead of leaving the layout
     * unchanged.
     */
    fun withWidth(column: Int, width: Dp?): GridLayout = copy(widths = widths.toMutableList().also { it[column] = width })

    /** Every stored width becomes the mean of what was being shown. */
    fun even(now: List<Dp>) =
        if (now.isEmpty()) this else copy(widths = List(now.size) { now.fold(0.dp, Dp::plus) / now.size })

    companion object {
        /** A fresh layout with ascending ids, fitted to a grid of this shape. */
        fun of(rowCount: Int, columnCount: Int) = GridLayout(emptyList(), emptyList(), emptyList(), 0).fit(rowCount, columnCount)

        private fun <T> List<T>.inserted(at: Int, value: T) = toMutableList().also { it.add(at.coerceIn(0, size), value) }
        private fun <T> List<T>.without(at: Int) = filterIndexed { i, _ -> i != at }
        private fun <T> List<T>.moved(from: Int, to: Int): List<T> {
            if (from !in indices || to !in indices) return this
            val list = toMutableList()
            // The item lands at index to: [a, b, c] moved 0 to 2 gives [b, c, a].
            list.add(to, list.removeAt(from))
            return list
        }
    }
}
