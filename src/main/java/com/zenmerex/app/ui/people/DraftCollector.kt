package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.ui.chat.AttachmentDraft
import kotlinx.coroutines.flow.FlowCollector

// Collects stored drafts back onto the chat screen. Only a *change* against the
// last stored draft is applied, and only when it differs from what the screen
// already shows, so re-reads don't stomp the current drafts.
private class DraftCollector(
    private val stored: Array<PeopleDrafts.Draft>,
    private val ui: PeopleChatUi,
    private val draftState: MutableState<TextFieldValue>,
    private val draftsState: MutableState<List<AttachmentDraft>>,
    private val replyToState: MutableState<ReplyRef?>,
) : FlowCollector<PeopleDrafts.Draft> {
    override suspend fun emit(draft: PeopleDrafts.Draft) {
        // stored[0] holds the last emitted draft and is swapped for this one first, so every check
        // below compares against the previous emission, not the screen.
        val previousDraft: PeopleDrafts.Draft = stored.let { it[0] }.also { stored.let { it[0] = draft } }
        // Mid-edit the new text must not clobber the composer, so it detours to `stashed`.
        if (draft.text != previousDraft.text &&
            (ui.editing != null || draft.text != draftState.value.text)
        ) {
            // The caret goes to the end of the restored text, e.g. five characters gives
            // TextRange(5).
            val value = TextFieldValue(draft.text, TextRange(draft.text.length))
            if (ui.editing == null) draftState.value = value else ui.stashed = value
        }
        if (draft.files != previousDraft.files) {
            if (draft.files != draftsState.value) draftsState.value = draft.files
        }
        // A reply already on screen is left alone, even if it changed since the last draft.
        if (draft.reply != previousDraft.reply && draft.reply != replyToState.value) {
            replyToState.value = draft.reply
        }
    }
}
