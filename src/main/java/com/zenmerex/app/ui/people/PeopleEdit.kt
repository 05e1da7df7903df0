package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Puts my message [m] into the composer to be edited: what was typed is put aside ([PeopleChatUi.stashed], as the
 * draft collector does mid-edit), the field takes the message's text with the caret at its end and the focus, and
 * no reply is shown. A message whose signature failed ([forged]) is not edited. Sending then goes through [sendEdit].
 * [scope] asks for the focus; [client] and [sessionId] are the chat's, as [EditAction] captures them.
 */
internal fun startEdit(
    forged: Set<String>,
    ui: PeopleChatUi,
    scope: CoroutineScope,
    draft: MutableState<TextFieldValue>,
    replyTo: MutableState<ReplyRef?>,
    field: FocusRequester,
    client: HappierClient,
    sessionId: String,
    m: People.Message,
) {
    if (m.id in forged) return
    if (ui.editing == null) ui.stashed = draft.value
    ui.editing = m
    draft.value = TextFieldValue(m.text, TextRange(m.text.length))
    replyTo.value = null
    scope.launch { runCatching { field.requestFocus() } }
}

/** Ends the edit: the composer gets back what was typed before it. */
internal fun endEdit(ui: PeopleChatUi, draft: MutableState<TextFieldValue>) {
    draft.value = ui.stashed ?: TextFieldValue()
    ui.stashed = null
    ui.editing = null
}

/** Sends the composer's text as the new form of the message being edited, and ends the edit; a refusal is noticed. */
internal fun sendEdit(ui: PeopleChatUi, scope: CoroutineScope, draft: MutableState<TextFieldValue>, client: HappierClient, sessionId: String) {
    val m = ui.editing ?: return
    val text = draft.value.text.trim()
    endEdit(ui, draft)
    scope.launch {
        runCatching { client.editPeopleMessage(sessionId, m, text) }
            .onSuccess { it.error?.let { e -> ui.notice = e } }
            .onFailure { ui.notice = ErrorText.of(it, "Сообщение не изменено") }
    }
}
