package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Turn plan-first on or off for the session. */
suspend fun applyPlanFirst(client: HappierClient, sessionId: String, on: Boolean) =
    client.setPlanFirst(sessionId, on)
