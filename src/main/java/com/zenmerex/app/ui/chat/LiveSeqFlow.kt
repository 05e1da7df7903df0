package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionInfo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns each session map into live's seq, 0 if missing; repeats aren't filtered.
 */
internal class LiveSeqFlow(
    private val source: Flow<Map<String, SessionInfo>>,
    private val live: LiveTalks.Live,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(LiveSeqCollector(collector, live))
    }
}
