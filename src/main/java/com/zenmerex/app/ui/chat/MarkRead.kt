package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/**
 * Marks session [sid] as read. [value] is part of the callback's signature and is not used.
 */
public suspend fun markRead(client: HappierClient, sid: String, value: Long) {
    // Always sends read = true; value never affects the call.
    client.setReadState(sid = sid, read = true)
}
