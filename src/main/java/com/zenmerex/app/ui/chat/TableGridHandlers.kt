package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.ui.common.DropdownMenu
import com.zenmerex.app.ui.common.DropdownMenuItem
import com.zenmerex.app.ui.common.IconButton
import java.util.HashMap

// This file holds one part of the table editor's Kotlin top-level functions. It covers
// reading and writing grid state, focus movement between cells, column resizing, and
// the table menu with its items. The members below are declared in other parts and
// are only used here:
// fun setGridLayout(state: MutableState<GridLayout>, layout: GridLayout)
// fun setRowKey(state: MutableState<Long?>, l: Long?)
// fun setColumnKey(state: MutableState<Long?>, l: Long?)
// fun setCellSelection(state: MutableState<Pair<MdTable, Pair<Int, Int>>>, pair: Pair<MdTable, Pair<Int, Int>>)
// fun setFocusKeys(state: MutableState<Pair<Long, Long>>, pair: Pair<Long, Long>)
// fun setMenuPage(state: MutableState<MenuPage>, page: MenuPage)
// @Composable fun tableMenuItemLabel(s: String)
// fun tableMenuItemAction(function: () -> Unit, state: MutableState<Boolean>)
// @Composable fun ColumnScope.tableMenuPages(...)

private fun readGridLayout(state: MutableState<GridLayout>): GridLayout = state.value

private fun readRowKey(state: MutableState<Long?>): Long? = state.value

private fun readColumnKey(state: MutableState<Long?>): Long? = state.value

private fun readCellSelection(
    state: MutableState<Pair<MdTable, Pair<Int, Int>>>
): Pair<MdTable, Pair<Int, Int>> = state.value

private fun setGridLayout(state: MutableState<GridLayout>, layout: GridLayout) { state.value = layout }

private fun setRowKey(state: MutableState<Long?>, key: Long?) { state.value = key }

private fun setColumnKey(state: MutableState<Long?>, key: Long?) { state.value = key }

private fun setCellSelection(state: MutableState<Pair<MdTable, Pair<Int, Int>>>, cell: Pair<MdTable, Pair<Int, Int>>) { state.value = cell }

private fun setFocusKeys(state: MutableState<Pair<Long, Long>>, keys: Pair<Long, Long>) { state.value = keys }

private fun setMenuPage(state: MutableState<MenuPage>, page: MenuPage) { state.value = page }

private fun readFocusKeys(state: MutableState<Pair<Long, Long>>): Pair<Long, Long> = state.value

/** The stable key of the data row under row [i] (-1 for the header). */
private fun GridLayout.rowKeyAt(i: Int): Long =
    if (i < 0) -1L else rows[i]

/**
 * Points the focus keys at the cell at [row] (-1 = header) / [col] and focuses it.
 * Returns `false` when the cell has no requester or the focus request fails.
 */
private fun goTo(
    layout: GridLayout,
    cells: HashMap<Pair<Int, Int>, FocusRequester>,
    focus: MutableState<Pair<Long, Long>>,
    row: Int,
    col: Int
): Boolean {
    // The focus keys are set before the requester lookup, so the target cell is recorded even when
    // it cannot take focus and false is returned. Row -1 stores key -1 for the header.
    setFocusKeys(focus, Pair(layout.rowKeyAt(row), layout.columns[col]))
    val requester = cells[Pair(row, col)] ?: return false
    // An exception from requestFocus is caught and reported as false instead of being thrown.
    return runCatching { requester.requestFocus() }.isSuccess
}

/**
 * Binds this table's enter handler: `true` enters at column 0 of the header,
 * `false` at column 0 of the last row.
 */
private fun TableDoor.bindEnter(
  table: MdTable,
  layout: GridLayout,
  cells: HashMap<Pair<Int, Int>, FocusRequester>,
  focus: MutableState<Pair<Long, Long>>
) {
  // With no data rows, rows.size - 1 is -1, so both directions enter at the header.
  enter = { reverse -> goTo(layout, cells, focus, if (reverse) -1 else table.rows.size - 1, 0) }
}

/** Stores the new layout and focused cell, and reports the table when it changed. */
internal fun tableGridChange(
    layout: GridLayout,
    table: MdTable,
    change: (MdTable) -> Unit,
    layoutState: MutableState<GridLayout>,
    rowKeyState: MutableState<Long?>,
    columnKeyState: MutableState<Long?>,
    cellSelectionState: MutableState<Pair<MdTable, Pair<Int, Int>>>,
    selectionSubject: MdTable,
    nextLayout: GridLayout = layout,
    focusedCell: Pair<Int, Int>? = null
) {
    setGridLayout(layoutState, nextLayout)
    // Remember the focused cell by its stable row and column keys.
    if (focusedCell != null) {
        // The header row (-1) or an index past the new layout stores a null key rather than
        // throwing.
        setRowKey(rowKeyState, nextLayout.rows.getOrNull(focusedCell.first))
        setColumnKey(columnKeyState, nextLayout.columns.getOrNull(focusedCell.second))
        setCellSelection(cellSelectionState, Pair(selectionSubject, focusedCell))
    }
    // Layout and focus are stored either way, but change fires only when the table is not equal to
    // the current one.
    if (selectionSubject != table) change(selectionSubject)
}

/** Remembers the cell at [rowIndex] / [colIndex] by its stable row and column keys. */
private fun onTableCellFocused(
    layout: GridLayout,
    rowIndex: Int,
    colIndex: Int,
    rowKeyState: MutableState<Long?>,
    columnKeyState: MutableState<Long?>
) {
    // The header row, at index -1, stores a null row key.
    setRowKey(rowKeyState, layout.rows.getOrNull(rowIndex))
    setColumnKey(columnKeyState, layout.columns[colIndex])
}

/** Writes this cell's text into the table. */
private fun onTableCellValueChange(
    change: (MdTable) -> Unit,
    table: MdTable,
    rowIndex: Int,
    colIndex: Int,
    text: String
) {
    change(table.withCell(rowIndex, colIndex, text))
}

/**
 * Moves focus one row up or down within the table (header included); past either end
 * the move is handed to [exit].
 */
private fun moveVertically(
    rowIndex: Int,
    table: MdTable,
    colIndex: Int,
    exit: (Boolean) -> Boolean,
    layout: GridLayout,
    cells: HashMap<Pair<Int, Int>, FocusRequester>,
    focus: MutableState<Pair<Long, Long>>,
    up: Boolean
): Boolean {
    val next = if (up) rowIndex - 1 else rowIndex + 1
    // Valid rows run from -1 (header) to rows.size - 1. With 3 data rows, moving up from the
    // header (-2) or down from row 2 (3) leaves the table.
    if (next in -1 until table.rows.size) {
        return goTo(layout, cells, focus, next, colIndex)
    }
    // exit receives the direction, and its result becomes the result of this move.
    return exit(up)
}

/**
 * Resizes column [col] by a drag of [delta] px, starting from its stored width or,
 * when it has none, from its default in [defaults].
 */
private fun onColumnDrag(
    table: MdTable,
    col: Int,
    defaults: List<Dp>,
    density: Density,
    layoutState: MutableState<GridLayout>,
    delta: Float
) {
    // The stored layout is fitted to the table's current row count and columns before widths[col]
    // is read.
    val layout = readGridLayout(layoutState).fit(table.rows.size, table.columns)
    setGridLayout(
        layoutState,
        layout.withWidth(col, ColumnWidths.dragged(layout.widths[col] ?: defaults[col], with(density) { delta.toDp() }))
    )
}

/** The menu button of the table, with its dropdown of actions for the cell at [row] / [column]. */
@Composable
internal fun TableMenu(
    table: MdTable,
    row: Int,
    column: Int,
    layout: GridLayout,
    widths: List<Dp>,
    change: (MdTable, GridLayout, Pair<Int, Int>?) -> Unit,
    onRemove: () -> Unit
) {
    // The remembered state keeps the open flag and page across recompositions.
    val openState = remember { mutableStateOf(false) }
    val pageState = remember { mutableStateOf(MenuPage.Table) }
    // A blank header is named by its 1-based column number.
    val name = table.header[column].ifBlank { (column + 1).toString() }
    Box {
        IconButton({
            // Each time the button opens the menu, it starts on the Table page instead of a page
            // left open earlier.
            setMenuPage(pageState, MenuPage.Table)
            setMenuOpen(openState, true)
        }) {
            Icon(Icons.Default.MoreVert, contentDescription = null)
        }
        // Dismissing the dropdown, such as by tapping outside it, closes the menu.
        DropdownMenu(isMenuOpen(openState), { setMenuOpen(openState, false) }) {
            tableMenuDropdownContent(name, row, table, change, layout, widths, onRemove, column, pageState, openState)
        }
    }
}

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun readMenuPage(state: MutableState<MenuPage>): MenuPage = state.value

/** One entry of the table menu; a checked entry shows a check mark. */
@Composable
internal fun tableMenuItem(
    openState: MutableState<Boolean>,
    label: String,
    enabled: Boolean = true,
    checked: Boolean = false,
    action: () -> Unit
) {
    DropdownMenuItem(
        text = { tableMenuItemText(label) },
        onClick = { tableMenuItemClick(action, openState) },
        trailingIcon = if (checked) {
            { Icon(Icons.Default.Check, contentDescription = null) }
        } else null,
        enabled = enabled
    )
}
