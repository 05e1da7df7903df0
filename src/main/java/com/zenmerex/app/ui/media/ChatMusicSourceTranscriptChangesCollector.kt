/*
 * Emits Unit for each upstream value once it has been cast to Transcript.
 */
package com.zenmerex.app.ui.media

import com.zenmerex.app.core.sync.Transcript

import kotlinx.coroutines.flow.FlowCollector

internal class ChatMusicSourceTranscriptChangesCollector<T>(
    private val downstream: FlowCollector<Unit>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The result is unused, so the cast only serves as a type check.
        val it = value as Transcript
        downstream.emit(Unit)
    }
}
