package com.zenmerex.app.core.sync

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold wrapper: each collect starts a new collection of source, with nothing cached or shared.
 */
class MappedAchievementsFlow(private val source: Flow<Any?>) : Flow<List<Pair<String, Long>>> {
    override suspend fun collect(collector: FlowCollector<List<Pair<String, Long>>>) {
        // Each upstream value is mapped and passed on by the wrapping collector
        source.collect(AchievementsCollector(collector))
    }
}
