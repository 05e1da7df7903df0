package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/**
 * Refreshes all sessions.
 *
 * @see HappierClient.refreshAll
 */
public suspend fun refreshAllChats(client: HappierClient) {
    // Takes no session id, so the refresh is not limited to one chat.
    client.refreshAll()
}
