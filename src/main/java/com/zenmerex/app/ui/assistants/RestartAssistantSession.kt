/*
 * Restarts a session's assistant through AssistantMemorySettings, reports the result in said, and
 * updates the shared settings state.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.AssistantMemorySettings
import com.zenmerex.app.core.sync.HappierClient

/** Перезапускает сессию ассистента и сообщает результат. */
internal suspend fun restartAssistantSession(
    state: AssistantSettingsState, client: HappierClient,
    session: SessionInfo, said: MutableState<String>,
) {
    // runCatching sends any thrown error to onFailure; memory.changed is reset only when the
    // restart returns normally.
    said.value = runCatching { AssistantMemorySettings.restart(client, session.id) }.fold(
        onSuccess = {
            state.memory.changed = false
            "Готово: ассистент перезапущен и продолжает разговор."
        },
        onFailure = { e -> "Не получилось: ${ErrorText.of(e, "не удалось перезапустить")}" },
    )
    state.restarting = false
}
