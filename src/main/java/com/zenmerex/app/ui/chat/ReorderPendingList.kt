package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/**
 * Sends the full ordered queue of pending localIds [ids] for session [sid] to the client.
 */
public suspend fun reorderPendingList(client: HappierClient, sid: String, ids: List<String>) {
    // Forwarded unchanged, so ids must already hold the full queue in order.
    client.reorderPending(sid = sid, ids = ids)
}
