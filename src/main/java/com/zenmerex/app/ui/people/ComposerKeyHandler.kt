package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

import com.zenmerex.app.core.people.Mentions
import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.chat.MarkdownInput
import com.zenmerex.app.ui.chat.ReplyPick
import com.zenmerex.app.ui.chat.formattingShortcut
import com.zenmerex.app.ui.emoji.EmojiKeyboardState

/**
 * Returns true when the key event is consumed. Arms are tried top to bottom, so their order
 * decides which action wins for a shared key.
 */
internal fun ColumnScope.composerKeyHandler(
    mentionOpen: Boolean, mentionCandidates: List<People.Member>, typingMention: Mentions.Typing?,
    emoji: EmojiKeyboardState, editing: String?, onCancelEdit: () -> Unit,
    onPickReply: ((Boolean) -> Unit)?, onEditLast: () -> Unit, enabled: Boolean,
    onSend: () -> Unit, onValue: (TextFieldValue) -> Unit, enterToSend: Boolean,
    onPaste: () -> Boolean, mentionRow: MutableState<Int>, mentionDismissed: MutableState<Int?>,
    current: State<TextFieldValue>, latestValue: State<TextFieldValue>, field: FocusRequester
): (KeyEvent) -> Boolean {
    val picker = mentionPicker(typingMention, onValue, latestValue, field)
    return { e ->
        val enterKey = e.type == KeyEventType.KeyDown &&
            (e.key == Key.Enter || e.key == Key.NumPadEnter)
        // Esc follows arm order: dismiss an open mention, then close the emoji keyboard, then
        // cancel an edit.
        when {
            // @mention picker navigation first so Enter/↑/↓/Esc drive the candidate list while a
            // mention is being typed (not the message). This arm only matches while `mentionOpen`,
            // so a bare Enter still falls through to send below.
            mentionOpen && e.type == KeyEventType.KeyDown && !e.isCtrlPressed && !e.isShiftPressed && e.key == Key.DirectionDown -> {
                // Wraps at the end: with 3 candidates, row 2 goes to 0. The list must be non-empty
                // while mentionOpen, since % 0 throws.
                mentionRow.value = (mentionRow.value + 1) % mentionCandidates.size; true
            }
            mentionOpen && e.type == KeyEventType.KeyDown && !e.isCtrlPressed && !e.isShiftPressed && e.key == Key.DirectionUp -> {
                // Adding size first keeps the result non-negative: row 0 of 3 gives (0 - 1 + 3) %
                // 3 = 2.
                mentionRow.value = (mentionRow.value - 1 + mentionCandidates.size) % mentionCandidates.size; true
            }
            mentionOpen && e.type == KeyEventType.KeyDown && !e.isCtrlPressed && !e.isShiftPressed &&
                (e.key == Key.Enter || e.key == Key.NumPadEnter || e.key == Key.Tab) -> {
                // A row past the end of the list picks nothing, yet the key is still consumed, so
                // Enter does not send here.
                mentionCandidates.getOrNull(mentionRow.value)?.let(picker)
                true
            }
            mentionOpen && e.type == KeyEventType.KeyDown && e.key == Key.Escape -> {
                // Remembers where the dismissed mention starts; dismissMentionIfNone clears it
                // once no mention is typed.
                mentionDismissed.value = typingMention?.start
                true
            }
            // Esc closes an open emoji keyboard first.
            e.type == KeyEventType.KeyDown && e.key == Key.Escape && emoji.open -> {
                emoji.close()
                true
            }
            // Then Esc cancels an in-progress edit.
            e.type == KeyEventType.KeyDown && e.key == Key.Escape && editing != null -> {
                onCancelEdit()
                true
            }
            // Reply picking, only while not editing and when a reply picker is given.
            editing == null && onPickReply != null && ReplyPick.direction(e) != null -> {
                onPickReply(ReplyPick.direction(e)!!)
                true
            }
            // ↑ in an empty box with no edit in progress edits the last message.
            e.type == KeyEventType.KeyDown && e.key == Key.DirectionUp &&
                editing == null && current.value.text.isEmpty() &&
                !e.isShiftPressed && !e.isCtrlPressed -> { onEditLast(); true }
            // Checked before Shift, so Ctrl+Shift+Enter sends. The key is consumed even when
            // disabled, so no newline is inserted.
            enterKey && (e.isCtrlPressed || e.isMetaPressed) -> { if (enabled) { onSend() }; true }  // Ctrl/⌘+Enter sends
            enterKey && e.isShiftPressed -> { onValue(MarkdownInput.insert(current.value, "\n")); true }  // ⇧Enter literal newline (also works when Enter-to-send is on)
            // With enterToSend off, plain Enter reaches the last arm and is passed on unless
            // formattingShortcut handles it.
            enterKey && enterToSend -> { if (enabled) { onSend() }; true } // Enter-to-send
            // Ctrl/⌘+V (without Shift) goes to `onPaste`, whose result decides whether the event is consumed.
            e.type == KeyEventType.KeyDown && e.key == Key.V &&
                (e.isCtrlPressed || e.isMetaPressed) && !e.isShiftPressed -> onPaste()
            // Formatting shortcuts, else pass through.
            else -> formattingShortcut(e)?.let { onValue(it(current.value)); true } ?: false
        }
    }
}
