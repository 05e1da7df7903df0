package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.sync.HappierClient

/** Passes [id] on to the assistants. */
internal suspend fun sendRelayOpToAssistants(client: HappierClient, id: String) {
    // Same call as sendBeginToAssistants; nothing here marks a relay op.
    TablePlay.tellAssistants(client, id)
}
