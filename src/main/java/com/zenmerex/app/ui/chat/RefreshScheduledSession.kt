package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State

import com.zenmerex.app.core.model.MessageButton
import com.zenmerex.app.core.sync.HappierClient

/** Refreshes the scheduled runs of the current session when it has message buttons.
 *  Failures are swallowed. */
internal suspend fun refreshScheduledSession(
    buttonsByRow: Map<String, List<MessageButton>>,
    sessionId: State<String?>,
    client: HappierClient,
) {
    // Without a session there is nothing to refresh.
    val id = sessionId.value ?: return
    if (buttonsByRow.isEmpty()) return
    // Errors are caught and dropped, so callers never see them.
    runCatching { client.refreshScheduled(id) }
}
