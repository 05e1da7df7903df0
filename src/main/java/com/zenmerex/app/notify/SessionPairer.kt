package com.zenmerex.app.notify

import com.zenmerex.app.core.model.SessionInfo

import kotlinx.serialization.json.JsonObject

/**
 * Combines the sessions with the settings object into one pair.
 */
internal class SessionPairer :
    suspend (Map<String, SessionInfo>, JsonObject?) -> Pair<Map<String, SessionInfo>, JsonObject?> {
    override suspend operator fun invoke(
        sessions: Map<String, SessionInfo>,
        settings: JsonObject?,
    ): Pair<Map<String, SessionInfo>, JsonObject?> {
        // Neither value is checked or altered, so a null settings object stays null in the pair.
        return sessions to settings
    }
}
