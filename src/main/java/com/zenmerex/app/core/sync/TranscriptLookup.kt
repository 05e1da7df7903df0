/*
 * Wraps client.transcript as a plain function mapping the sid string to the client's Transcript
 * StateFlow.
 */
package com.zenmerex.app.core.sync

import kotlinx.coroutines.flow.StateFlow

private class TranscriptLookup(private val client: HappierClient) : (String) -> StateFlow<Transcript> {
    override fun invoke(sid: String): StateFlow<Transcript> {
        return client.transcript(sid)
    }
}
