package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Asks the client to stop the agent of the given session. */
internal suspend fun stopAgentSession(client: HappierClient, sessionId: String) {
    // Nothing here catches errors, so client failures reach the caller.
    client.stopAgent(sessionId)
}
