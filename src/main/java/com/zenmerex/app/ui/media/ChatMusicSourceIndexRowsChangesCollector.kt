/*
 * Drops each upstream map's contents and forwards only a change tick.
 */
package com.zenmerex.app.ui.media

import com.zenmerex.app.core.model.RawMessage
import kotlinx.coroutines.flow.FlowCollector

public class ChatMusicSourceIndexRowsChangesCollector<T>(private val downstream: FlowCollector<Unit>) : FlowCollector<T> {
    // Signals Unit downstream for every upstream map.
    public override suspend fun emit(value: T) {
            // Throws if the value is null or not a Map; keys and values go unchecked because
            // generic types are erased.
            val it = (value as Map<String, RawMessage>)
            downstream.emit(Unit)
        }
}
