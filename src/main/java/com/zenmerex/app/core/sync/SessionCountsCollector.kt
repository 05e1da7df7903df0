/*
 * Turns each session map from upstream into one count pair and sends it downstream.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import kotlinx.coroutines.flow.FlowCollector

// Emits how many sessions are assistants and how many are groups.
class SessionCountsCollector(
    private val collector: FlowCollector<Pair<Int, Int>>,
) : FlowCollector<Map<String, SessionInfo>> {
    override suspend fun emit(value: Map<String, SessionInfo>) {
        // The two counts are taken separately, so a session that passes both checks is counted in
        // each. An empty map gives 0 to 0.
        val bots = value.values.count { Assistants.isAssistant(it) }
        val people = value.values.count { People.isGroup(it) }
        collector.emit(bots to people)
    }
}
