/*
 * Forwards the subagents on/off switch for one agent to the client.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient

internal suspend fun setSubagents(client: HappierClient, agentId: String, on: Boolean) {
    client.setSubagents(agentId, on)
}
