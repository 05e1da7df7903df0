package com.zenmerex.app.ui.people

import com.zenmerex.app.core.net.ConnState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapts the socket's [ConnState] to the Boolean the outbox consumes:
 * online means [ConnState.Connected].
 */
internal class ConnectedFlow(private val upstream: Flow<ConnState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every state other than Connected becomes false, and repeated values are passed on rather
        // than filtered.
        upstream.collect { collector.emit(it == ConnState.Connected) }
    }
}
