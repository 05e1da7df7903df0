/*
 * Sets the agent's `reasoning_effort` option; a null effort is sent as an empty string.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient

internal suspend fun setReasoningEffort(client: HappierClient, agentId: String, effort: String?) {
    client.setConfigOption(agentId, "reasoning_effort", effort.orEmpty())
}
