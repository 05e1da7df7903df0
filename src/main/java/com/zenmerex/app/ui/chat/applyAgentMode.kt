package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Apply an agent-mode choice to the session. */
suspend fun applyAgentMode(client: HappierClient, sessionId: String, mode: String) =
    client.setAgentMode(sessionId, mode)
