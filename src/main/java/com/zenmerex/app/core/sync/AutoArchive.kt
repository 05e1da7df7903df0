package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.SessionInfo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Puts chats away: stops the agent, then archives the chat. */
class AutoArchive(private val client: HappierClient) {

    /** Stops [sessionId]'s agent (a failure to stop does not hold the archive back) and archives it. */
    suspend fun stopAndArchive(sessionId: String) {
        client.archive(sessionId, archived = true, stop = true)
    }

    companion object {
        /** Account setting: hours a chat may stay idle before it is put away; absent means never. */
        const val HOURS_KEY = "autoArchiveHours"

        /** [settings] with the idle limit set to [hours]; 0 or less removes it. */
        fun withHours(settings: JsonObject, hours: Int): JsonObject = JsonObject(buildMap {
            putAll(settings)
            if (hours > 0) put(HOURS_KEY, JsonPrimitive(hours)) else remove(HOURS_KEY)
        })

        /** A chat whose agent is still at work or that still has messages waiting to go is kept. */
        fun keeps(session: SessionInfo): Boolean = session.isWorking || session.pendingCount > 0
    }
}
