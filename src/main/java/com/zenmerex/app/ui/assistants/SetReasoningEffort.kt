package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient

internal suspend fun setReasoningEffort(client: HappierClient, sessionId: String, effort: String?) {
    // A null effort is sent to the reasoning_effort option as an empty string.
    client.setConfigOption(sessionId, "reasoning_effort", effort ?: "")
}
