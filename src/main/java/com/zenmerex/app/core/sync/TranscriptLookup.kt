package com.zenmerex.app.core.sync

import kotlinx.coroutines.flow.StateFlow

/**
 * Wraps client.transcript as a (String) -> StateFlow<Transcript> function value.
 */
private class TranscriptLookup(private val client: HappierClient) : (String) -> StateFlow<Transcript> {
    override fun invoke(p0: String): StateFlow<Transcript> {
        return client.transcript(p0)
    }
}
