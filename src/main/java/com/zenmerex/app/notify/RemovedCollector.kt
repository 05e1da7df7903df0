package com.zenmerex.app.notify

import com.zenmerex.app.core.people.MessageChanges

import kotlinx.coroutines.flow.FlowCollector

/**
 * Rows removed from a session: drop their messages from its notification lines and report the
 * removal as [AgentEvent.Gone].
 */
internal class RemovedCollector(
    private val watcher: AgentEventWatcher,
) : FlowCollector<MessageChanges.Removed> {
    override suspend fun emit(value: MessageChanges.Removed) {
        val info = watcher.client.sessions.value[value.sessionId] ?: return
        // Lines may be keyed by either id, so both sets are dropped.
        val ids = value.ids + value.localIds
        // A null from drop leaves nothing to report.
        val after = NotificationThreads.drop(value.sessionId, ids) ?: return
        watcher.onEvent(AgentEvent.Gone(info, ids, watcher.shownLines(info, after)))
    }
}
