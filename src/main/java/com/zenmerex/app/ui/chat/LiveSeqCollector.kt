package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionInfo

import kotlinx.coroutines.flow.FlowCollector

internal class LiveSeqCollector(
    private val collector: FlowCollector<Long>,
    private val live: LiveTalks.Live,
) : FlowCollector<Map<String, SessionInfo>> {
    /**
     * Emits the live session's seq, or 0 when its entry is absent.
     */
    override suspend fun emit(value: Map<String, SessionInfo>) =
        collector.emit(value[live.sessionId]?.seq ?: 0L)
}
