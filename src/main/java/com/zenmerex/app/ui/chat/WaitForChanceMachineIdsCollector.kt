package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

class WaitForChanceMachineIdsCollector(private val collector: FlowCollector<Set<String>>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Each value is the set of chosen keys; anything else throws ClassCastException.
        @Suppress("UNCHECKED_CAST")
        collector.emit(value as Set<String>)
    }
}
