package com.zenmerex.app.ui.tasks

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/**
 * Ставит на паузу рабочие чаты задачи или, если они уже [held], отпускает их. Ошибка ложится в
 * [error]; [busy] снимается в любом случае.
 */
internal suspend fun holdTaskAgents(
    client: HappierClient,
    agents: List<SessionInfo>,
    held: Boolean,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching { client.holdTaskAgents(agents.map { it.id }, hold = !held) }
        .onSuccess { error.value = null }
        .onFailure { error.value = ErrorText.of(it, if (held) "Не получилось продолжить" else "Не получилось поставить на паузу") }
    busy.value = false
}
