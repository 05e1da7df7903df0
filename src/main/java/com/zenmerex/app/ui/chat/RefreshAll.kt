package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Reloads all data held by the client. */
internal suspend fun refreshAll(client: HappierClient) {
    // Nothing here catches errors, so client failures reach the caller.
    client.refreshAll()
}
