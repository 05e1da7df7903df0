package com.zenmerex.app.ui.chat

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue

/**
 * When focus is requested, focuses the text field at [index] if the caret of [value]
 * lies inside the text [part], creating its requester on first use.
 */
internal fun requestInputFocus(
  shouldRequest: Boolean,
  part: FieldPart,
  value: TextFieldValue,
  textFocus: HashMap<Int, FocusRequester>,
  index: Int,
) {
  if (!shouldRequest) return
  // Throws ClassCastException unless the part is FieldPart.Text.
  val text = part as FieldPart.Text
  // The range includes end, so a caret just after the part's last character still counts as
  // inside.
  if (value.selection.start in text.start..text.end) {
    val requester = textFocus.getOrPut(index) { FocusRequester() }
    requester.requestFocus()
  }
}
