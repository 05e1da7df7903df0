/*
 * Builds the items of a paged table menu inside a dropdown column, and the page held in pageState
 * picks between the table, column and row pages. Each item's click handler is a lambda cached with
 * remember and keyed on the values it captures. The handler passes the table, the grid layout and
 * the clicked cell's indices to a top-level edit function, and that function receives
 * onTableChange. Moving between pages only rewrites pageState. The expanded state goes to
 * tableMenuItem or straight into the delete actions. Which items appear depends on the table's
 * size and on the clicked cell's position.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.unit.Dp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmerex.app.ui.common.DropdownMenuItem

// Dropdown content of the table menu: the current page decides whether the table,
// column or row actions are shown.
@Composable
internal fun ColumnScope.tableMenuDropdownContent(
    columnName: String,
    rowIndex: Int,
    table: MdTable,
    onTableChange: (MdTable, GridLayout, Pair<Int, Int>?) -> Unit,
    layout: GridLayout,
    columnWidths: List<Dp>,
    onDeleteTable: () -> Unit,
    columnIndex: Int,
    pageState: MutableState<MenuPage>,
    expanded: MutableState<Boolean>
) {
    // The page held in pageState decides which items are shown. The Table page links to the Column
    // and Row pages through pageItem.
    when (pageState.value) {
                // Table page: entries to the two sub-pages first, then actions on the whole table,
                // with the delete item last after a divider.
                MenuPage.Table -> {
                    pageItem(
                        pageState,
                        "Столбец «$columnName»",
                        MenuPage.Column
                    )
                    // A negative rowIndex means there is no row context, so the Row page gets no
                    // entry and can't be reached from here. Otherwise the label is one-based:
                    // rowIndex 2 shows "Строка 3".
                    if (rowIndex >= 0) {
                        pageItem(
                            pageState,
                            "Строка ${rowIndex + 1}",
                            MenuPage.Row
                        )
                    }
                    // The equal-width item is offered only with two or more columns; a
                    // single-column table leaves it out entirely rather than showing it disabled.
                    if (table.columns > 1) {
                        // The lambda is created again only when one of the four captured values
                        // changes, so recompositions that keep them reuse the same instance.
                        // columnWidths is a key because it is handed to distributeColumnsEvenly.
                        val equalWidthClick = remember<Function0<Unit>>(
                            onTableChange,
                            table,
                            layout,
                            columnWidths
                        ) {
                            { distributeColumnsEvenly(onTableChange, table, layout, columnWidths) }
                        }
                        tableMenuItem(
                            expanded,
                            "Одинаковая ширина столбцов",
                            action = equalWidthClick
                        )
                    }
                    // The divider sets the table delete apart from the other table actions.
                    HorizontalDivider()
                    // Keyed only on onDeleteTable. closeMenuAndRun also receives expanded, the
                    // same state that the other items hand to tableMenuItem.
                    val deleteTableClick = remember<Function0<Unit>>(onDeleteTable) {
                        { closeMenuAndRun(onDeleteTable, expanded) }
                    }
                    // This item is built with DropdownMenuItem directly rather than tableMenuItem,
                    // so the item gets no expanded state; the action carries it instead.
                    DropdownMenuItem(
                        { Text("Удалить таблицу") },
                        deleteTableClick
                    )
                }

                // Column page: alignment, sorting, insertion, moving and deletion for the column
                // at columnIndex.
                MenuPage.Column -> {
                    // Each sub-page begins with back, which carries the same title as the
                    // entry that opened it.
                    back(
                        pageState,
                        "Столбец «$columnName»"
                    )
                    // Read once per composition and compared with three alignments to set the
                    // check marks. Because a single value is compared, at most one of the three
                    // items is checked.
                    val cellAlignment = table.alignment(columnIndex)
                    val isStart = cellAlignment == CellAlign.Start
                    val alignStartClick = remember<Function0<Unit>>(
                        onTableChange,
                        table,
                        columnIndex,
                        layout
                    ) {
                        { alignColumnStart(onTableChange, table, columnIndex, layout) }
                    }
                    // checked only marks the alignment already in effect; the item stays clickable
                    // and still calls alignColumnStart.
                    tableMenuItem(
                        expanded,
                        "По левому краю",
                        checked = isStart,
                        action = alignStartClick
                    )
                    val isCenter = cellAlignment == CellAlign.Center
                    val alignCenterClick = remember<Function0<Unit>>(
                        onTableChange,
                        table,
                        columnIndex,
                        layout
                    ) {
                        { alignColumnCenter(onTableChange, table, columnIndex, layout) }
                    }
                    // Same pattern as the left-aligned item, with CellAlign.Center as the checked
                    // value.
                    tableMenuItem(
                        expanded,
                        "По центру",
                        checked = isCenter,
                        action = alignCenterClick
                    )
                    val isEnd = cellAlignment == CellAlign.End
                    val alignEndClick = remember<Function0<Unit>>(
                        onTableChange,
                        table,
                        columnIndex,
                        layout
                    ) {
                        { alignColumnEnd(onTableChange, table, columnIndex, layout) }
                    }
                    // Same pattern again, checked when the column is CellAlign.End.
                    tableMenuItem(
                        expanded,
                        "По правому краю",
                        checked = isEnd,
                        action = alignEndClick
                    )
                    HorizontalDivider()
                    // Sorting is enabled only with at least two rows. With one row or none, the
                    // item stays visible but disabled, unlike the move items below, which are left
                    // out.
                    val canSortAscending = table.rows.size > 1
                    val sortAscendingClick = remember<Function0<Unit>>(
                        table,
                        columnIndex,
                        onTableChange,
                        layout
                    ) {
                        { sortByColumnAscending(table, columnIndex, onTableChange, layout) }
                    }
                    tableMenuItem(
                        expanded,
                        "Сортировать по возрастанию",
                        enabled = canSortAscending,
                        action = sortAscendingClick
                    )
                    // Same rule as the ascending item, computed separately from the same row
                    // count.
                    val canSortDescending = table.rows.size > 1
                    val sortDescendingClick = remember<Function0<Unit>>(
                        table,
                        columnIndex,
                        onTableChange,
                        layout
                    ) {
                        { sortByColumnDescending(table, columnIndex, onTableChange, layout) }
                    }
                    tableMenuItem(
                        expanded,
                        "Сортировать по убыванию",
                        enabled = canSortDescending,
                        action = sortDescendingClick
                    )
                    HorizontalDivider()
                    // The insert lambdas use the same four keys as the alignment ones. Insertion
                    // has no position check, so both the left and right items appear for every
                    // column, including the first and the last.
                    val insertLeftClick = remember<Function0<Unit>>(
                        onTableChange,
                        table,
                        columnIndex,
                        layout
                    ) {
                        { insertColumnBefore(onTableChange, table, columnIndex, layout) }
                    }
                    tableMenuItem(
                        expanded,
                        "Вставить столбец слева",
                        action = insertLeftClick
                    )
                    val insertRightClick = remember<Function0<Unit>>(
                        onTableChange,
                        table,
                        columnIndex,
                        layout
                    ) {
                        { insertColumnAfter(onTableChange, table, columnIndex, layout) }
                    }
                    tableMenuItem(
                        expanded,
                        "Вставить столбец справа",
                        action = insertRightClick
                    )
                    // Move left appears only past the first column. With 3 columns, columnIndex 0
                    // shows only move right, columnIndex 2 shows only move left, and columnIndex 1
                    // shows both. rowIndex is passed to the action and is also one of its remember
                    // keys.
                    if (columnIndex > 0) {
                        val moveLeftClick = remember<Function0<Unit>>(
                            onTableChange,
                            table,
                            columnIndex,
                            layout,
                            rowIndex
                        ) {
                            { moveColumnLeft(onTableChange, table, columnIndex, layout, rowIndex) }
                        }
                        tableMenuItem(
                            expanded,
                            "Переместить влево",
                            action = moveLeftClick
                        )
                    }
                    // The upper bound is table.columns - 1, the last valid index, so the rightmost
                    // column gets no move-right item.
                    if (columnIndex < table.columns - 1) {
                        val moveRightClick = remember<Function0<Unit>>(
                            onTableChange,
                            table,
                            columnIndex,
                            layout,
                            rowIndex
                        ) {
                            { moveColumnRight(onTableChange, table, columnIndex, layout, rowIndex) }
                        }
                        tableMenuItem(
                            expanded,
                            "Переместить вправо",
                            action = moveRightClick
                        )
                    }
                    // Column deletion is offered only while more than one column exists, so this
                    // menu can't remove the last column. The divider is inside the same check, so
                    // it disappears along with the item.
                    if (table.columns > 1) {
                        HorizontalDivider()
                        // expanded goes into deleteColumn itself rather than to an item helper, as
                        // with the row and table delete items.
                        val deleteColumnClick = remember<Function0<Unit>>(
                            onTableChange,
                            table,
                            columnIndex,
                            layout
                        ) {
                            { deleteColumn(onTableChange, table, columnIndex, layout, expanded) }
                        }
                        DropdownMenuItem(
                            { Text("Удалить столбец") },
                            deleteColumnClick
                        )
                    }
                }

                // Row page: its only entry is the Table page item behind the rowIndex >= 0 check.
                MenuPage.Row -> {
                    // The title repeats the one-based label of the entry that opened this page.
                    back(
                        pageState,
                        "Строка ${rowIndex + 1}"
                    )
                    // The row actions also receive columnIndex, which is part of each remember key
                    // along with rowIndex.
                    val insertAboveClick = remember<Function0<Unit>>(
                        onTableChange,
                        table,
                        rowIndex,
                        layout,
                        columnIndex
                    ) {
                        { insertRowAbove(onTableChange, table, rowIndex, layout, columnIndex) }
                    }
                    tableMenuItem(
                        expanded,
                        "Вставить строку выше",
                        action = insertAboveClick
                    )
                    val insertBelowClick = remember<Function0<Unit>>(
                        onTableChange,
                        table,
                        rowIndex,
                        layout,
                        columnIndex
                    ) {
                        { insertRowBelow(onTableChange, table, rowIndex, layout, columnIndex) }
                    }
                    tableMenuItem(
                        expanded,
                        "Вставить строку ниже",
                        action = insertBelowClick
                    )
                    // Move up is left out on the first row, where rowIndex is 0.
                    if (rowIndex > 0) {
                        val moveUpClick = remember<Function0<Unit>>(
                            onTableChange,
                            table,
                            rowIndex,
                            layout,
                            columnIndex
                        ) {
                            { moveRowUp(onTableChange, table, rowIndex, layout, columnIndex) }
                        }
                        tableMenuItem(
                            expanded,
                            "Переместить вверх",
                            action = moveUpClick
                        )
                    }
                    // Move down is left out on the last row: with rows.size 4 it appears for
                    // rowIndex 0 to 2 only.
                    if (rowIndex < table.rows.size - 1) {
                        val moveDownClick = remember<Function0<Unit>>(
                            onTableChange,
                            table,
                            rowIndex,
                            layout,
                            columnIndex
                        ) {
                            { moveRowDown(onTableChange, table, rowIndex, layout, columnIndex) }
                        }
                        tableMenuItem(
                            expanded,
                            "Переместить вниз",
                            action = moveDownClick
                        )
                    }
                    HorizontalDivider()
                    // Row deletion has no row-count condition, unlike column deletion, which is
                    // guarded by table.columns > 1. expanded is passed into deleteRow as with the
                    // other delete actions.
                    val deleteRowClick = remember<Function0<Unit>>(
                        onTableChange,
                        table,
                        rowIndex,
                        layout
                    ) {
                        { deleteRow(onTableChange, table, rowIndex, layout, expanded) }
                    }
                    DropdownMenuItem(
                        { Text("Удалить строку") },
                        deleteRowClick
                    )
                }
            }
}
