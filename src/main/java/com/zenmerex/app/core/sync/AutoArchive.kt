package com.zenmerex.app.core.sync

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.long
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Puts chats away: stops the agent, then archives the chat; [start] does it for work chats idle past the account's [HOURS_KEY]. */
class AutoArchive(private val client: HappierClient) {

    /** Whenever the chats or the account's settings change, and every [TICK_MS], archives each work chat idle longer than the set hours that [keeps] does not hold. */
    fun start(scope: CoroutineScope) = scope.launch {
        val ticks = flow { while (true) { emit(Unit); delay(TICK_MS) } }
        combine(client.sessions, client.accountSettings.filterNotNull(), ticks) { sessions, settings, _ -> sessions to settings }.collect { (sessions, settings) ->
            val hours = settings[HOURS_KEY].long?.takeIf { it > 0 } ?: return@collect
            val before = System.currentTimeMillis() - hours * 3_600_000L
            for (s in sessions.values) {
                if (s.archivedAt == null && Assistants.isWork(s) && !keeps(s) && s.lastActivityAt < before) runCatching { stopAndArchive(s.id) }
            }
        }
    }

    /** Stops [sessionId]'s agent (a failure to stop does not hold the archive back) and archives it. */
    suspend fun stopAndArchive(sessionId: String) {
        client.archive(sessionId, archived = true, stop = true)
    }

    companion object {
        /** Account setting: hours a chat may stay idle before it is put away; absent means never. */
        const val HOURS_KEY = "autoArchiveHours"

        /** How often idle chats are looked for while nothing else changes. */
        private const val TICK_MS = 15 * 60_000L

        /** [settings] with the idle limit set to [hours]; 0 or less removes it. */
        fun withHours(settings: JsonObject, hours: Int): JsonObject = JsonObject(buildMap {
            putAll(settings)
            if (hours > 0) put(HOURS_KEY, JsonPrimitive(hours)) else remove(HOURS_KEY)
        })

        /** A chat whose agent is still at work or that still has messages waiting to go is kept. */
        fun keeps(session: SessionInfo): Boolean = session.isWorking || session.pendingCount > 0
    }
}
