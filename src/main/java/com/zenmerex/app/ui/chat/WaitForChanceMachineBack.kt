/*
 * Turns each set emitted by the source flow into a bare Unit signal, through
 * WaitForChanceMachineBackCollector.
 */
package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WaitForChanceMachineBack(private val source: Flow<Set<String>>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        source.collect(WaitForChanceMachineBackCollector(collector))
    }
}
