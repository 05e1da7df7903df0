/*
 * Starts an agent run in a session by passing the agent's id and the caller's inputs straight to
 * HappierClient.startRun.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonObject

/** Запускает ран агента [agent] в сессии [sessionId]. */
suspend fun startRunAction(
    agent: AgentKind, intent: String, text: String, perm: String,
    bindings: JsonObject?,
    client: HappierClient, sessionId: String,
) {
    client.startRun(sessionId, agent.id, intent, text, perm, bindings = bindings)
}
