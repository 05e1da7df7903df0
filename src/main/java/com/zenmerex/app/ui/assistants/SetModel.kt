/*
 * Sets the agent's model, sending the literal `default` when `model` is null.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient

internal suspend fun setModelOrDefault(client: HappierClient, agentId: String, model: String?) {
    client.setModel(agentId, model ?: "default")
}
