/*
 * Renders an editable table as a grid of focusable text cells, with a header row, drag handles on
 * column edges and a toolbar below. The caller owns the table: every edit is handed to onChange,
 * and the grid only shows it once the new table is passed back in. Structural edits go through
 * change, which also replaces the remembered GridLayout, moves the toolbar's active row and
 * column, and may queue a cell to focus. That queued focus is applied by a LaunchedEffect only
 * after the expected table has arrived. Focus steps between cells through a map of FocusRequesters
 * indexed by (row, column), with row -1 as the header; stepping past either end calls onLeave, and
 * door.enter lets outside code land on the first or last cell.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.sideways

/**
 * Gap between cells and rows, through which the outline background shows; it is also added when
 * placing the column-edge handles.
 */
private val CellGap = 1.dp
/**
 * Applied on both sides of a cell, so it counts twice in each measured column width.
 */
private val CellPadding = 10.dp
/**
 * Width of a column-edge drag handle; handles are shifted by half of it so they straddle the edge.
 */
private val EdgeTouch = 16.dp

@Composable
internal fun TableGrid(
    table: MdTable,
    focusFirst: Boolean,
    door: TableDoor,
    onChange: (MdTable) -> Unit,
    onRemove: () -> Unit,
    onLeave: (Boolean) -> Boolean,
    onSend: () -> Unit
) {
    val focusManager = LocalFocusManager.current
    val density = LocalDensity.current
    // Row and column keys persist across edits so cells keep their identity.
    var layout by remember { mutableStateOf(GridLayout.of(table.rows.size, table.columns)) }
    // Recomputed every composition from the stored layout and the table's current row and column
    // counts; the code below indexes current.rows and current.columns by table position, so they
    // must cover every row and column shown.
    val current = layout.fit(table.rows.size, table.columns)

    // Key of a row; the header row (-1) has key -1.
    fun rowKeyAt(row: Int): Long = if (row < 0) -1L else current.rows[row]

    // Row and column the toolbar acts on, remembered by key.
    var menuRowKey by remember { mutableStateOf<Long?>(null) }
    var menuColKey by remember { mutableStateOf<Long?>(null) }
    // Yields -1 when nothing is active, when the header (key -1) is active, or when the remembered
    // row no longer exists; the add-row button then appends at the bottom.
    val menuDataRow = menuRowKey?.let { key -> current.rows.indexOf(key) } ?: -1
    // Falls back to column 0 when no column is active or its key has gone.
    val menuColumn = menuColKey?.let { key -> current.columns.indexOf(key).takeIf { it >= 0 } } ?: 0
    // Indexed by position, not by key, and nothing here removes entries, so after rows shift a
    // pair reaches whichever cell now sits at that position.
    val focuses = remember { HashMap<Pair<Int, Int>, FocusRequester>() }
    // `focusFirst` marks the table we just stepped into — defer the request so
    // the cell is attached, then consume.
    var arrival by remember {
        // Starts as the header's first cell, paired with the table as first shown, when focusFirst
        // is set.
        mutableStateOf<Pair<MdTable, Pair<Int, Int>>?>(
            if (focusFirst) table to (-1 to 0) else null
        )
    }

    fun change(next: MdTable, nextLayout: GridLayout, focus: Pair<Int, Int>? = null) {
        // Skips the whole update, including onChange and any focus move, when neither the table
        // nor the layout differs.
        if (next == table && nextLayout == current) return
        layout = nextLayout
        if (focus != null) {
            // The header maps to key -1, matching rowKeyAt.
            menuRowKey = if (focus.first < 0) -1L else nextLayout.rows[focus.first]
            menuColKey = nextLayout.columns[focus.second]
            // Stores the table expected after this edit, so the focus request waits until the
            // parent has supplied it.
            arrival = next to focus
        }
        onChange(next)
    }

    val pending = arrival
    // Keyed on both the pending target and the table, so it runs again when either changes.
    LaunchedEffect(pending, table) {
        val here = arrival ?: return@LaunchedEffect
        // The parent has not yet passed the new table back; the effect restarts when it does.
        if (here.first != table) return@LaunchedEffect
        // A requester not yet attached to a cell can throw; the failure is swallowed and arrival
        // is still cleared.
        runCatching { focuses[here.second]?.requestFocus() }
        arrival = null
    }
    // Cell whose text is selected when focus lands on it.
    var selectKey by remember { mutableStateOf<Pair<Long, Long>?>(null) }
    // Lets focus enter the table from outside at its first or last cell.
    SideEffect {
        // Reassigned after every composition, so the lambda sees the latest table and layout. With
        // 3 rows and 4 columns, fromEnd targets (2, 3); with no body rows it targets the header
        // (-1, columns - 1). It returns false when no requester is registered there.
        door.enter = { fromEnd ->
            val row = if (fromEnd) table.rows.size - 1 else -1
            val column = if (fromEnd) table.columns - 1 else 0
            selectKey = rowKeyAt(row) to current.columns[column]
            focuses[row to column]?.requestFocus() ?: false
        }
    }

    val bodyStyle = MaterialTheme.typography.bodyMedium
    val headerStyle = bodyStyle.copy(fontWeight = FontWeight.SemiBold)
    val textMeasurer = rememberTextMeasurer()
    val widthLimit = with(density) { LocalWindowInfo.current.containerSize.width.toDp() }
    // The relative cap (60% of the window) only becomes an absolute number once
    // the window is measured; until then fall back to ColumnWidths.ownMost.
    val maxWidth = if (widthLimit > 0.dp) minOf(ColumnWidths.ownMost, maxOf(ColumnWidths.least, widthLimit * 0.6f)) else ColumnWidths.ownMost
    // Columns are pinned to their widest content, measured on one line in the
    // actual text style. Total width may exceed the screen; the surrounding box
    // scrolls sideways.
    val columnWidths = remember(table.header, table.rows, bodyStyle, density, maxWidth) {
        (0 until table.columns).map { column ->
            val longest = listOf(table.header[column] to headerStyle) +
                table.rows.map { row -> row[column] to bodyStyle }
            // Blank cells count as zero, so an all-blank column shrinks to ColumnWidths.least.
            val widestPx = longest.maxOf { (text, style) ->
                if (text.isBlank()) 0 else textMeasurer.measure(text, style, softWrap = false, maxLines = 1).size.width
            }
            // At density 2, an 80 px line gives 40 + 20 + 2 = 62 dp before clamping.
            with(density) { widestPx.toDp() + CellPadding * 2 + 2.dp }
                .coerceIn(ColumnWidths.least, maxWidth)
        }
    }
    // A width set by dragging a column edge wins over the measured one.
    val widths = columnWidths.mapIndexed { index, width -> current.widths[index] ?: width }

    // The outline colour behind the cells shows through the gaps between them.
    val gridScroll = rememberScrollState()
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Box(
            modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.outlineVariant).sideways(gridScroll, false)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(CellGap)) {
                // Row -1 is the header.
                (-1 until table.rows.size).forEach { row ->
                    key(if (row < 0) -1L else current.rows[row]) {
                        // Minimum intrinsic height makes every cell in a row as tall as its
                        // tallest cell.
                        Row(modifier = Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(CellGap), verticalAlignment = Alignment.Top) {
                            (0 until table.columns).forEach { column ->
                                key(current.columns[column]) {
                                    val value = (if (row < 0) table.header else table.rows[row])[column]
                                    TableCell(
                                        value,
                                        row < 0,
                                        widths[column],
                                        table.alignment(column) ?: CellAlign.Start,
                                        row < 0 && column == 0 && focusFirst,
                                        selectKey == (rowKeyAt(row) to current.columns[column]),
                                        Modifier.focusRequester(focuses.getOrPut(row to column) { FocusRequester() }),
                                        {
                                            menuRowKey = rowKeyAt(row)
                                            menuColKey = current.columns[column]
                                        },
                                        { selectKey = null },
                                        { nextValue -> onChange(table.withCell(row, column, nextValue)) },
                                        { cells ->
                                            val pasted = table.pasted(row, column, cells)
                                            // A paste can add rows or columns, so the layout is
                                            // refitted to the pasted size; no focus target is set.
                                            // Plain typing above calls onChange directly and
                                            // leaves the layout untouched.
                                            change(pasted, current.fit(pasted.rows.size, pasted.columns))
                                        },
                                        { forward ->
                                            val lastRow = table.rows.size - 1
                                            val lastColumn = table.columns - 1
                                            // Steps in reading order: forward from (0, last) goes
                                            // to (1, 0), backward from (0, 0) goes to the header's
                                            // last cell, and backward from (-1, 0) or forward from
                                            // the last cell gives null.
                                            val target = when {
                                                forward && column < lastColumn -> row to column + 1
                                                forward && row < lastRow -> row + 1 to 0
                                                !forward && column > 0 -> row to column - 1
                                                !forward && row >= 0 -> row - 1 to lastColumn
                                                else -> null
                                            }
                                            if (target == null) {
                                                // No cell to step to: hand off outside the table.
                                                onLeave(forward)
                                            } else {
                                                selectKey = rowKeyAt(target.first) to current.columns[target.second]
                                                // Returns false when the target has no registered
                                                // requester.
                                                focuses[target]?.requestFocus() ?: false
                                            }
                                        },
                                        { e: KeyEvent ->
                                            // Enter moves down or grows a row; with Ctrl or Meta it sends.
                                            val enter = e.type == KeyEventType.KeyDown && e.key == Key.Enter
                                            // Ctrl or Meta only matters together with Enter.
                                            val send = e.isCtrlPressed || e.isMetaPressed
                                            if (enter && send) {
                                                focusManager.clearFocus()
                                                onSend()
                                            } else if (enter && row == table.rows.size - 1) {
                                                // Enter on the last row grows a row and descends into it.
                                                change(table.addRow(row), current.withRow(row + 1), row + 1 to column)
                                            } else if (enter) {
                                                // Enter on any row but the last, including the
                                                // header, moves focus down through the focus
                                                // manager.
                                                focusManager.moveFocus(FocusDirection.Down)
                                            }
                                            // Every Enter key-down is consumed; other keys, and
                                            // Enter key-ups, pass through.
                                            enter
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Overlay the size of the grid that holds the column-edge handles.
            Box(Modifier.matchParentSize()) {
                var edge = 0.dp
                widths.forEachIndexed { index, width ->
                    edge += width + if (index > 0) CellGap else 0.dp
                    val last = index == widths.lastIndex
                    ColumnEdge(
                        if (last) edge - EdgeTouch else edge + CellGap / 2 - EdgeTouch / 2,
                        if (last) Alignment.CenterEnd else Alignment.Center,
                        "Ширина столбца ${index + 1}",
                        { delta ->
                            val fitted = layout.fit(table.rows.size, table.columns)
                            // Reads the layout state at call time instead of current, so repeated
                            // drag deltas accumulate before the next composition. A drag changes
                            // only the layout and never calls onChange.
                            val from = fitted.widths[index] ?: columnWidths[index]
                            // The second callback clears the override, which brings back the
                            // measured width.
                            layout = fitted.withWidth(index, from + with(density) { delta.toDp() })
                        },
                        { layout = current.withWidth(index, null) }
                    )
                }
            }
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // A new row goes below the active one, else at the bottom.
            TextButton({
                // With menuDataRow 2 the row is added at 2 and its key at 3; with no body rows and
                // none active, at is -1 and the key goes to position 0.
                val at = if (menuDataRow < 0) table.rows.size - 1 else menuDataRow
                change(table.addRow(at), current.withRow(at + 1))
            }) { Text("+ строка") }
            TextButton({
                // The new column goes after the active column, or after column 0 when none is
                // active.
                change(table.addColumn(menuColumn), current.withColumn(menuColumn + 1))
            }) { Text("+ столбец") }
            Spacer(Modifier.weight(1f))
            // TableMenu receives change, so its edits also skip no-op updates and keep the layout
            // in step.
            TableMenu(table, menuDataRow, menuColumn, current, widths, ::change, onRemove)
        }
    }
}
