/*
 * Forwards an agent's mode change straight to the client, unchanged.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient

internal suspend fun setAgentMode(client: HappierClient, agentId: String, mode: String) {
    client.setAgentMode(agentId, mode)
}
