package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class LiveLookCollector(
    private val talks: LiveTalks,
    private val live: LiveTalks.Live,
) : FlowCollector<Long> {
    /**
     * The emitted seq is ignored; every emission just triggers look(live).
     */
    override suspend fun emit(value: Long) {
        talks.look(live)
    }
}
