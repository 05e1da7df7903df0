/*
 * Calls talks.apply with this talk's session entry each time that entry changes.
 */
package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

private suspend fun watchSessions(talks: LiveTalks, live: LiveTalks.Live) {
    // Suspends until the sessions flow completes.
    talks.client.sessions.map { sessions -> sessions[live.sessionId] }
        .distinctUntilChanged()
        .collect { info -> talks.apply(live, info) }
}
