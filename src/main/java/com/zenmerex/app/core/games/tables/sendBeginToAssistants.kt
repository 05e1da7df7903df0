package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.sync.HappierClient

/** Passes [id] on to the assistants. */
internal suspend fun sendBeginToAssistants(client: HappierClient, id: String) {
    // Only client and id go through; the begin kind is not passed on.
    TablePlay.tellAssistants(client, id)
}
