/*
 * Sends the inverted hold flag for the chats' task agents, then reports any failure and always
 * clears busy.
 */
package com.zenmerex.app.ui.tasks

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun taskAgentsHoldRequest(
    client: HappierClient, chats: List<SessionInfo>,
    held: Boolean, said: MutableState<String?>, busy: MutableState<Boolean>,
) {
    // Success leaves said null, clearing any earlier message.
    said.value = runCatching {
        client.holdTaskAgents(chats.map { it.id }, !held)
    }.exceptionOrNull()?.let { "Не получилось: " + ErrorText.of(it) }
    busy.value = false
}
