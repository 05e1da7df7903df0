/*
 * Reduces a Transcript flow to a change signal that emits one Unit per transcript and drops its
 * contents.
 */
package com.zenmerex.app.ui.media

import com.zenmerex.app.core.sync.Transcript

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatMusicSourceTranscriptChanges(
    private val upstream: Flow<Transcript>,
) : Flow<Unit> {
    /**
     * This suspends until upstream completes or fails.
     */
    override suspend fun collect(collector: FlowCollector<Unit>) = upstream.collect(ChatMusicSourceTranscriptChangesCollector(collector))
}
