/*
 * Handles a key press in the grid cell at row r, column c. Ctrl or Meta with Enter sends. A plain
 * Tab in the last cell appends a row through tableGridChange. Any other Enter or Tab moves focus,
 * backward with Shift. Key-up events and other keys return false.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Ctrl/Meta+Enter sends, Tab in the last cell adds a row, Enter/Tab move the focus.
internal class TableGridKeyHandler(
  private val r: Int,
  private val table: MdTable,
  private val c: Int,
  private val onSend: () -> Unit,
  private val layout: GridLayout,
  private val focus: FocusManager,
  private val onChange: (MdTable) -> Unit,
  private val storedState: MutableState<GridLayout>,
  private val rowKeyState: MutableState<Long?>,
  private val columnKeyState: MutableState<Long?>,
  private val focusAtState: MutableState<Pair<MdTable, Pair<Int, Int>>>,
) : ((KeyEvent) -> Boolean) {
  override fun invoke(event: KeyEvent): Boolean {
    val down = event.type == KeyEventType.KeyDown
    // For example, with 3 rows and 4 columns only r = 2 and c = 3 is the last cell.
    val lastCell = r == table.rows.size - 1 && c == table.columns - 1
    when {
      down && event.key == Key.Enter && (event.isCtrlPressed || event.isMetaPressed) -> onSend()

      // The new row's index equals the old row count, so with 3 rows the focus target is (3, 0),
      // the first cell of the new row.
      down && event.key == Key.Tab && !event.isShiftPressed && lastCell ->
        tableGridChange(
          layout,
          table,
          onChange,
          storedState,
          rowKeyState,
          columnKeyState,
          focusAtState,
          table.addRow(),
          layout.withRow(table.rows.size),
          table.rows.size to 0,
        )

      // This branch must stay after the two above, or it would swallow their keys. Shift+Tab in
      // the last cell lands here.
      down && (event.key == Key.Enter || event.key == Key.Tab) ->
        focus.moveFocus(if (event.isShiftPressed) FocusDirection.Previous else FocusDirection.Next)

      else -> return false
    }
    return true
  }
}
