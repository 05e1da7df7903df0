/*
 * Reduces an upstream flow of session info to Unit ticks, one per upstream value, nulls included.
 */
package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatMusicSourceSessionChanges(private val flow: Flow<*>) : Flow<Unit> {
    public override suspend fun collect(collector: FlowCollector<Unit>) {
        flow.collect(ChatMusicSourceSessionChangesCollector(collector))
    }
}
