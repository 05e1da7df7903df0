/*
 * Handles keys in a composer text part. The given onKey goes first; an unconsumed vertical arrow,
 * with a collapsed caret on the edge line, moves into the neighbouring table door, and otherwise
 * the event stays unconsumed.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation

// Key handler of a text part: a vertical arrow on the edge line enters the neighbouring table.
class ComposerTextAreaKeyHandler(
  private val onKey: (KeyEvent) -> Boolean,
  private val doors: HashMap<Int, TableDoor>,
  private val index: Int,
  private val transformation: VisualTransformation,
  private val shown: TextFieldValue,
  private val layouts: HashMap<Int, TextLayoutResult>,
) : ((KeyEvent) -> Boolean) {
  override fun invoke(event: KeyEvent): Boolean {
    val native = event.nativeKeyEvent
    // onKey gets a new KeyEvent wrapping the same native event, and if it consumes the event no
    // arrow handling runs.
    if (onKey(KeyEvent(native))) return true

    val vertical = event.verticalArrow() ?: return false
    // A true flag selects the door before this part (index - 1), and false selects the one after
    // it.
    val cell = doors[if (vertical) index - 1 else index + 1] ?: return false
    val mapping = transformation.filter(AnnotatedString(shown.text)).offsetMapping
    // The caret is converted into the transformed text's offsets before onEdgeLine receives it.
    val offset = mapping.originalToTransformed(shown.selection.start)
    // Through short-circuiting, enter is called only after both checks pass.
    return shown.selection.collapsed &&
      layouts[index].onEdgeLine(offset, vertical) &&
      cell.enter(!vertical)
  }
}
