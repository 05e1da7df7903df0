/*
 * Sends a context-refresh request for a session and writes the outcome into Compose state the
 * caller owns: the earlier request on success, an error message on failure, then the busy flag.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.ContextRefresh
import com.zenmerex.app.core.assistants.refreshAssistantContext
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/** Просит ассистента обновить контекст сессии; при успехе запоминает прежний запрос. */
internal suspend fun askAssistantContext(
    client: HappierClient, message: String, session: SessionInfo,
    before: ContextRefresh.Asked, freshAsked: MutableState<ContextRefresh.Asked>,
    said: MutableState<String>, asking: MutableState<Boolean>,
) {
    // Queued stores before as the latest asked value and leaves said untouched; Failed only sets
    // the message.
    when (val answer = client.refreshAssistantContext(message, session.id)) {
        ContextRefresh.Answer.Queued -> freshAsked.value = before
        is ContextRefresh.Answer.Failed ->
            said.value = "Не получилось: ${answer.text}"
    }
    // Runs after either answer, ending the in-progress flag.
    asking.value = false
}
