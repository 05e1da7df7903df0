/*
 * Builds the edits offered by a table's menu, plus a drag handle for column edges. Each edit makes
 * a new MdTable and a matching GridLayout and hands both, with a row-column pair or null, to one
 * shared `action` callback. The table and the layout are always changed by the same index moves,
 * so each row and column keeps its own sizing. The delete edits set `menuOpen` to false before
 * calling `action`, the same order `closeMenuAndRun` uses. `ColumnEdge` is the composable that
 * turns pointer drags and double-taps on a column border into the caller's `onDrag` and `onReset`
 * callbacks.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.platform.resizeCursor

/**
 * Width of the touch band around a column border. It is much wider than the 2 dp line drawn inside
 * it, so the border is easy to grab.
 */
private val EdgeTouch = 16.dp

/**
 * Leaves the table unchanged and asks the layout for an even spread, computed from the column
 * widths in `currentTable`. No pair is passed.
 */
internal fun distributeColumnsEvenly(action: (MdTable, GridLayout, Pair<Int, Int>?) -> Unit, table: MdTable, layout: GridLayout, currentTable: List<Dp>): Unit =
                                        action(table, layout.even(currentTable), null)

/**
 * The menu state is cleared before `action` runs, so the action already sees the menu as closed.
 */
internal fun closeMenuAndRun(action: () -> Unit, menuOpen: MutableState<Boolean>): Unit {
                                        menuOpen.value = false
                                        action()
                                    }

/**
 * Only the alignment of `safeCol` changes. The layout is passed through unchanged, and no pair is
 * given. The Center and End variants below follow the same pattern.
 */
internal fun alignColumnStart(action: (MdTable, GridLayout, Pair<Int, Int>?) -> Unit, table: MdTable, safeCol: Int, layout: GridLayout): Unit =
                                        action(table.withAlignment(safeCol, CellAlign.Start), layout, null)

internal fun alignColumnCenter(action: (MdTable, GridLayout, Pair<Int, Int>?) -> Unit, table: MdTable, safeCol: Int, layout: GridLayout): Unit =
                                            action(table.withAlignment(safeCol, CellAlign.Center), layout, null)

internal fun alignColumnEnd(action: (MdTable, GridLayout, Pair<Int, Int>?) -> Unit, table: MdTable, safeCol: Int, layout: GridLayout): Unit =
                                        action(table.withAlignment(safeCol, CellAlign.End), layout, null)

/**
 * `sortOrder` yields the original row indices in their new order. The same list reorders the
 * table's rows and the layout's rows, so each row keeps its sizing. For example, an order of [2,
 * 0, 1] puts old row 2 first. The second argument is false here for ascending.
 */
internal fun sortByColumnAscending(table: MdTable, safeCol: Int, action: (MdTable, GridLayout, Pair<Int, Int>?) -> Unit, layout: GridLayout): Unit {
        val order = table.sortOrder(safeCol, false)
        action(
            table.copy(rows = order.map { table.rows[it] }),
            layout.reorderedRows(order),
            null,
        )
    }

/**
 * Same as the ascending sort, but `sortOrder` is called with true.
 */
internal fun sortByColumnDescending(table: MdTable, safeCol: Int, action: (MdTable, GridLayout, Pair<Int, Int>?) -> Unit, layout: GridLayout): Unit {
        val order = table.sortOrder(safeCol, true)
        action(
            table.copy(rows = order.map { table.rows[it] }),
            layout.reorderedRows(order),
            null,
        )
    }

/**
 * In both column inserts, the table call gets one less than the layout call. For example, with
 * safeCol = 2 this calls addColumn(1) and withColumn(2), and the pair is (-1, 2). With safeCol =
 * 0, addColumn receives -1.
 */
internal fun insertColumnBefore(action: (MdTable, GridLayout, Pair<Int, Int>?) -> Unit, table: MdTable, safeCol: Int, layout: GridLayout): Unit =
                                        action(
                                            table.addColumn(safeCol - 1),
                                            layout.withColumn(safeCol),
                                            -1 to safeCol,
                                        )

/**
 * With safeCol = 2 this calls addColumn(2) and withColumn(3), and the pair is (-1, 3).
 */
internal fun insertColumnAfter(action: (MdTable, GridLayout, Pair<Int, Int>?) -> Unit, table: MdTable, safeCol: Int, layout: GridLayout): Unit =
                                        action(
                                            table.addColumn(safeCol),
                                            layout.withColumn(safeCol + 1),
                                            -1 to safeCol + 1,
                                        )

/**
 * The table and the layout move the same column to the same target, so its width travels with it.
 * The pair's column follows the moved column to safeCol - 1.
 */
internal fun moveColumnLeft(action: (MdTable, GridLayout, Pair<Int, Int>?) -> Unit, table: MdTable, safeCol: Int, layout: GridLayout, safeRow: Int): Unit =
                                            action(
                                                table.moveColumn(safeCol, safeCol - 1),
                                                layout.movedColumn(safeCol, safeCol - 1),
                                                safeRow to safeCol - 1,
                                            )

/**
 * The mirror of moveColumnLeft. The pair's column becomes safeCol + 1.
 */
internal fun moveColumnRight(action: (MdTable, GridLayout, Pair<Int, Int>?) -> Unit, table: MdTable, safeCol: Int, layout: GridLayout, safeRow: Int): Unit =
                                            action(
                                                table.moveColumn(safeCol, safeCol + 1),
                                                layout.movedColumn(safeCol, safeCol + 1),
                                                safeRow to safeCol + 1,
                                            )

/**
 * Closes the menu, then removes `safeCol` from both the table and the layout. The pair is null.
 */
internal fun deleteColumn(action: (MdTable, GridLayout, Pair<Int, Int>?) -> Unit, table: MdTable, safeCol: Int, layout: GridLayout, menuOpen: MutableState<Boolean>): Unit {
                                        menuOpen.value = false
                                        action(
                                            table.removeColumn(safeCol),
                                            layout.withoutColumn(safeCol),
                                            null,
                                        )
                                    }

/**
 * Like the column inserts, addRow takes one less than withRow. With safeRow = 3 this calls
 * addRow(2) and withRow(3), and the pair stays (3, safeCol).
 */
internal fun insertRowAbove(action: (MdTable, GridLayout, Pair<Int, Int>?) -> Unit, table: MdTable, safeRow: Int, layout: GridLayout, safeCol: Int): Unit =
                                        action(
                                            table.addRow(safeRow - 1),
                                            layout.withRow(safeRow),
                                            safeRow to safeCol,
                                        )

/**
 * With safeRow = 3 this calls addRow(3) and withRow(4), and the pair is (4, safeCol).
 */
internal fun insertRowBelow(action: (MdTable, GridLayout, Pair<Int, Int>?) -> Unit, table: MdTable, safeRow: Int, layout: GridLayout, safeCol: Int): Unit =
                                        action(
                                            table.addRow(safeRow),
                                            layout.withRow(safeRow + 1),
                                            safeRow + 1 to safeCol,
                                        )

/**
 * The table and the layout swap the same rows. The pair follows the moved row to safeRow - 1.
 */
internal fun moveRowUp(action: (MdTable, GridLayout, Pair<Int, Int>?) -> Unit, table: MdTable, safeRow: Int, layout: GridLayout, safeCol: Int): Unit =
                                            action(
                                                table.moveRow(safeRow, safeRow - 1),
                                                layout.movedRow(safeRow, safeRow - 1),
                                                safeRow - 1 to safeCol,
                                            )

/**
 * The mirror of moveRowUp. The pair's row becomes safeRow + 1.
 */
internal fun moveRowDown(action: (MdTable, GridLayout, Pair<Int, Int>?) -> Unit, table: MdTable, safeRow: Int, layout: GridLayout, safeCol: Int): Unit =
                                            action(
                                                table.moveRow(safeRow, safeRow + 1),
                                                layout.movedRow(safeRow, safeRow + 1),
                                                safeRow + 1 to safeCol,
                                            )

/**
 * Closes the menu, then removes `safeRow` from both the table and the layout. The pair is null.
 */
internal fun deleteRow(action: (MdTable, GridLayout, Pair<Int, Int>?) -> Unit, table: MdTable, safeRow: Int, layout: GridLayout, menuOpen: MutableState<Boolean>): Unit {
                                        menuOpen.value = false
                                        action(
                                            table.removeRow(safeRow),
                                            layout.withoutRow(safeRow),
                                            null,
                                        )
                                    }

/** A full-height, [EdgeTouch] wide band at offset [x]: drag to resize, double-tap to reset,
 * and a 2 dp accent line at [lineAt] shown while hovered or dragged. */
@Composable
internal fun ColumnEdge(
    x: Dp,
    lineAt: Alignment,
    label: String,
    onDrag: (Float) -> Unit,
    onReset: () -> Unit,
) {
    // One interaction source is shared by `hoverable` and `draggable`, so both the hovered and
    // dragged flags come from it.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val dragged by interaction.collectIsDraggedAsState()
    // The tap detector (keyed on Unit) and the draggable state are created once. Reading the
    // callbacks through rememberUpdatedState makes them call the latest `onDrag` and `onReset`
    // after recomposition, not the ones from the first composition.
    val currentDrag by rememberUpdatedState(onDrag)
    val currentReset by rememberUpdatedState(onReset)
    // The band is shifted by `x` and spans the full height. Double-taps go to `onReset`.
    // Horizontal drags report each pixel delta as a Float to `onDrag`. `label` gives the band its
    // accessibility description.
    Box(
        Modifier
            .offset(x = x)
            .fillMaxHeight()
            .width(EdgeTouch)
            .resizeCursor()
            .hoverable(interaction)
            .pointerInput(Unit) { detectTapGestures(onDoubleTap = { currentReset() }) }
            .draggable(
                state = rememberDraggableState { delta -> currentDrag(delta) },
                orientation = Orientation.Horizontal,
                interactionSource = interaction,
            )
            .semantics { contentDescription = label },
        contentAlignment = Alignment.TopStart,
    ) {
        // The accent line appears only while the band is hovered or being dragged. It sits at
        // `lineAt` inside the band.
        if (hovered || dragged) {
            Box(
                Modifier
                    .align(lineAt)
                    .fillMaxHeight()
                    .width(2.dp)
                    .background(MaterialTheme.colorScheme.primary),
            )
        }
    }
}
