package com.zenmerex.app.ui.chat

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue

// Key handler of a table cell: a vertical arrow on the edge line leaves the cell through onArrow.
class TableCellKeyHandler(
  private val onKey: (KeyEvent) -> Boolean,
  private val shown: TextFieldValue,
  private val laidOut: Array<TextLayoutResult>,
  private val onArrow: (Boolean) -> Boolean,
) : ((KeyEvent) -> Boolean) {
  override fun invoke(event: KeyEvent): Boolean {
    val native = event.nativeKeyEvent
    if (onKey(KeyEvent(native))) return true

    val vertical = event.verticalArrow() ?: return false
    // The caret is used unmapped against only the first layout; a selection range never leaves the
    // cell.
    return shown.selection.collapsed &&
      laidOut[0].onEdgeLine(shown.selection.start, vertical) && onArrow(vertical)
  }
}
