package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Toggle "send as me" for the session. */
suspend fun applyWriteAsMe(client: HappierClient, sessionId: String, on: Boolean) {
    // Block body, so this returns Unit rather than the client call's result.
    client.setWriteAsMe(sessionId, on)
}
