package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/**
 * Stops the agent running in session [sid].
 */
public suspend fun stopAgent(client: HappierClient, sid: String) {
    // Takes only sid, so it stops whatever agent runs in that session.
    client.stopAgent(sid)
}
