package com.zenmerex.app.notify

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

/**
 * Syncs the assistant shortcuts: assistants that are not chats (People.isChat), ordered by
 * their pin position first, then by name. Does nothing while there are no sessions.
 */
internal class AssistantSync(private val notifier: AgentNotifier) :
    FlowCollector<Pair<Map<String, SessionInfo>, JsonObject?>> {
    override suspend fun emit(value: Pair<Map<String, SessionInfo>, JsonObject?>) {
        val (sessions, cfg) = value
        // An empty session map returns early, so sync is never called with no sessions.
        if (sessions.isEmpty()) return
        val pins = Assistants.pinnedKeys(cfg)
        val items = Assistants.list(sessions.values, cfg)
            .filter { !People.isChat(it.session) }
            .sortedWith(
                compareBy<Assistants.Assistant> { a ->
                    val i = Assistants.avatarKey(a.session)?.let { pins.indexOf(it) } ?: -1
                    // An assistant with no avatar key or an unpinned key sorts after every pinned
                    // one. With pins [b, a], b ranks 0 and a ranks 1. All others rank
                    // Int.MAX_VALUE, so they fall to the lowercased-name order.
                    if (i >= 0) i else Int.MAX_VALUE
                }.thenBy { it.name.lowercase() },
            )
            .map { AssistantShortcuts.Item(it.session.id, AssistantVoice(it.name, it.avatar)) }
        AssistantShortcuts.sync(notifier.context, items)
    }
}
