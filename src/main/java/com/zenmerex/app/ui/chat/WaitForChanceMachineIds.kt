package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps every value of [source] to a set through [WaitForChanceMachineIdsCollector].
 */
class WaitForChanceMachineIds(private val source: Flow<Any?>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collect starts a fresh collection of source through a new wrapping collector.
        source.collect(WaitForChanceMachineIdsCollector(collector))
    }
}
