/*
 * Asks the client to set the group's history-hidden flag and stores the value it returns.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.sync.HappierClient

private suspend fun setHistoryHidden(
    client: HappierClient,
    sessionId: String,
    next: Boolean,
    historyHidden: MutableState<Boolean>,
) {
    // Stores the client's returned value rather than next, so the state follows what the client
    // reports.
    historyHidden.value = client.setGroupHistoryHidden(sessionId, next)
}
