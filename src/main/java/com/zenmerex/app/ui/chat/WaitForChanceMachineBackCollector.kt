/*
 * Emits one Unit downstream per received value; a value that is not a Set throws
 * ClassCastException before emitting.
 */
package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

class WaitForChanceMachineBackCollector(private val collector: FlowCollector<Unit>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val chosen = value as Set<*>
        collector.emit(Unit)
    }
}
