/*
 * Turns one mark into a call on the client's vote store; a saved vote holds the trace's id and
 * time, the find's index and key, and the clock time of the call.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.assistants.MemoryTraces

/**
 * Saves whether a memory find was useful; a null mark removes the saved vote.
 * Failures are only logged.
 */
internal class VoteMemoryFind(
    private val useful: Boolean?,
    private val client: HappierClient,
    private val id: String,
    private val trace: MemoryTraces.Trace,
    private val index: Int,
    private val find: MemoryTraces.Item,
) {
    suspend operator fun invoke() {
        try {
            // Deletion goes by the id passed in, not by the trace id stored in the vote.
            if (useful == null) client.memoryVotes.delete(id)
            else client.memoryVotes.save(
                MemoryTraces.Vote(
                    trace.id,
                    index,
                    find.key,
                    useful,
                    trace.at,
                    System.currentTimeMillis(),
                )
            )
        } catch (t: Throwable) {
            AppLog.w("HappierClient", "the mark of a memory find was not kept", t)
        }
    }
}
