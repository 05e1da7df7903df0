package com.zenmerex.app.notify

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.people.People

import kotlinx.coroutines.flow.FlowCollector

/**
 * An edited message that is or was a shown reply: rebuild that reply's line so the shade
 * reflects the edit, and report it as [AgentEvent.Edited].
 */
internal class MessageEditCollector(
    private val watcher: AgentEventWatcher,
) : FlowCollector<Pair<String, RawMessage>> {
    override suspend fun emit(value: Pair<String, RawMessage>) {
        // The pair's first is the session id, the second the edited row as pushed.
        val (s, edit) = value
        // An edit for a session no longer in the sessions map is dropped, since there is no info
        // to build its line from.
        val info = watcher.client.sessions.value[s] ?: return
        // Classify the repo's current copy of the row; fall back to the pushed row when the repo
        // no longer has it.
        val row = People.messages(listOf(watcher.client.currentPeopleRow(s, edit.id) ?: edit), watcher.client.me.value?.id).firstOrNull() ?: return
        // Only a shown reply changes its notification; retell no-ops for anything else.
        val after = NotificationThreads.retell(s, edit.id, watcher.friendLine(info, row)) ?: return
        // Only the lines the shade actually shows are reported.
        watcher.onEvent(AgentEvent.Edited(info, edit.id, watcher.shownLines(info, after)))
    }
}
