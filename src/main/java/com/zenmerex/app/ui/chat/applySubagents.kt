package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Turn subagents on or off for the session. */
suspend fun applySubagents(client: HappierClient, sessionId: String, on: Boolean) =
    client.setSubagents(sessionId, on)
