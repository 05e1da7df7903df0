package com.zenmerex.app.ui.notes

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.zenmerex.app.ui.chat.MarkdownInput
import com.zenmerex.app.ui.chat.MdFormat

/**
 * Keyboard shortcuts for a note field: Ctrl/Meta+B toggles bold on the word at the caret, and
 * Ctrl/Meta+V is offered to [onPaste] first. Returns true when the keystroke was handled.
 */
internal class NoteKeyHandler(
    private val draft: NoteDraft,
    private val part: NoteDraft.Part,
    private val onChange: () -> Unit,
    private val onPaste: (() -> Boolean)?,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Only the key press acts, so the release of the same chord is not handled a second time.
        if (event.type != KeyEventType.KeyDown) return false
        if (!event.isCtrlPressed && !event.isMetaPressed) return false
        return when (event.key) {
            Key.B -> {
                // The bound part must be a words card. Focus moves to it first so the toggle hits
                // this field and not some other card.
                draft.focused = part as NoteDraft.Part.Words
                draft.change { MarkdownInput.toggleWord(it, MdFormat.Bold) }
                onChange()
                true
            }
            // A missing handler or a false result returns false, so the keystroke's default paste
            // can still run.
            Key.V -> onPaste?.invoke() ?: false
            else -> false
        }
    }
}
