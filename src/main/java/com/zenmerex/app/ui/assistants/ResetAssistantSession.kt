/*
 * Asks the client to reset a session's assistant context, starting a new conversation, and turns
 * the answer into a user-facing message.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.ContextRefresh
import com.zenmerex.app.core.assistants.resetAssistantContext
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/** Сбрасывает контекст сессии ассистента, начиная новый разговор, и сообщает результат. */
internal suspend fun resetAssistantSession(
    client: HappierClient, message: String, session: SessionInfo,
    name: String, said: MutableState<String>, resetting: MutableState<Boolean>,
) {
    // Each answer yields text, so any earlier message is replaced; name is only inserted into the
    // queued wording.
    said.value = when (val answer = client.resetAssistantContext(message, session.id)) {
        ContextRefresh.Answer.Queued -> "Новый разговор начинается: $name ответит уже в нём."
        is ContextRefresh.Answer.Failed -> "Не получилось: ${answer.text}"
    }
    // Cleared only after said has been set.
    resetting.value = false
}
