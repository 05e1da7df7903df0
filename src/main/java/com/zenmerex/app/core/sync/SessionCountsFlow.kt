/*
 * Presents a flow of session maps as a flow of count pairs, with SessionCountsCollector doing the
 * mapping.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.SessionInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SessionCountsFlow(private val flow: Flow<Map<String, SessionInfo>>) : Flow<Pair<Int, Int>> {
    override suspend fun collect(collector: FlowCollector<Pair<Int, Int>>) {
        // Each call to collect starts a new collection of the source flow.
        flow.collect(SessionCountsCollector(collector))
    }
}
