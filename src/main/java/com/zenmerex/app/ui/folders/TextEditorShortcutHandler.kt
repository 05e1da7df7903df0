/*
 * Applies a markdown formatting shortcut from a key event to the editor text, and reports whether
 * the event matched one.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.input.TextFieldValue
import com.zenmerex.app.ui.chat.formattingShortcut

private class TextEditorShortcutHandler(
  private val markdown: Boolean,
  private val valueState: MutableState<TextFieldValue?>,
) : (KeyEvent) -> Boolean {
  override fun invoke(ev: KeyEvent): Boolean {
    val t = if (markdown) formattingShortcut(ev) else null
    // When the value is null, a matched shortcut still counts as handled.
    if (t != null) valueState.value?.let { valueState.value = t(it) }
    return t != null
  }
}
