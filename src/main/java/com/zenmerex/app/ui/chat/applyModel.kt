package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Apply a model choice to the session; no choice is sent as `"default"`. */
suspend fun applyModel(client: HappierClient, sessionId: String, model: String?) =
    client.setModel(sessionId, model ?: "default")
