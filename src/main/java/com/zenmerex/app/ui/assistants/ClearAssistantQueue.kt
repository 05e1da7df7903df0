/*
 * Clears a session's queued messages through AssistantMemorySettings and writes to said only when
 * that call throws.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.AssistantMemorySettings
import com.zenmerex.app.core.sync.HappierClient

/** Убирает сообщения из очереди сессии; сообщает только об ошибке. */
internal suspend fun clearAssistantQueue(
    state: AssistantSettingsState, client: HappierClient,
    session: SessionInfo, said: MutableState<String>,
) {
    try {
        AssistantMemorySettings.clearQueue(client, session.id)
    } catch (e: Throwable) {
        // ErrorText.of supplies the shown text, with the given phrase as its fallback.
        said.value = "Не получилось: ${ErrorText.of(e, "не удалось убрать сообщения из очереди")}"
    }
    // Runs on success and failure alike, clearing the shared restarting flag.
    state.restarting = false
}
