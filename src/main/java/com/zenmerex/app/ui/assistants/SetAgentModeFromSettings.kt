/*
 * Forwards an agent's mode change to the client, exactly like `setAgentMode`.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient

internal suspend fun setAgentModeFromSettings(client: HappierClient, agentId: String, mode: String) {
    client.setAgentMode(agentId, mode)
}
