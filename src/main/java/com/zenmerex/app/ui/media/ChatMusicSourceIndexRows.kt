/*
 * Presents an untyped upstream flow as a flow of RawMessage maps keyed by string.
 */
package com.zenmerex.app.ui.media

import com.zenmerex.app.core.model.RawMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatMusicSourceIndexRows(private val flow: Flow<*>) : Flow<Map<String, RawMessage>> {
    public override suspend fun collect(collector: FlowCollector<Map<String, RawMessage>>) {
        // Each collect builds a new collector around the given downstream collector.
        flow.collect(ChatMusicSourceIndexRowsCollector<Any?>(collector))
    }
}
