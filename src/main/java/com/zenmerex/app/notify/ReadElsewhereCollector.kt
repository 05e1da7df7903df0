package com.zenmerex.app.notify

import com.zenmerex.app.core.people.People

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/**
 * Unread dropping from above zero to zero means the session was caught up elsewhere: clear what
 * is outstanding for it, and, unless that chat is in the foreground, announce it as
 * [AgentEvent.ReadElsewhere] for chat sessions. The counts seen are kept in [before] for the next
 * emission.
 */
internal class ReadElsewhereCollector(
    private val before: Ref.ObjectRef<Map<String, Int>>,
    private val watcher: AgentEventWatcher,
) : FlowCollector<Map<String, Int>> {
    override suspend fun emit(value: Map<String, Int>) {
        for ((s, prev) in before.element) {
            // Only a drop from above zero counts as caught up.
            if (prev <= 0) continue
            // A missing count isn't a catch-up.
            if (value[s] != 0) continue
            // Outstanding state is cleared even for the foreground chat; only the announcement is
            // skipped.
            watcher.readElsewhere(s)
            if (ForegroundChat.sessionId == s) continue // watched, not caught up elsewhere
            watcher.client.sessions.value[s]?.takeIf(People::isChat)?.let { watcher.onEvent(AgentEvent.ReadElsewhere(it)) }
        }
        // Saved after the loop so the next emission compares against these counts; sessions new in
        // this map aren't checked until then.
        before.element = value
    }
}
