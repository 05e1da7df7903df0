package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.sync.HappierClient

/** Records a vote on one found memory of [trace]. */
internal class MemoryVoteAction(private val client: HappierClient, private val trace: MemoryTraces.Trace) :
    (Int, MemoryTraces.Item, Boolean?) -> Unit {
    /**
     * p1 and p2 pass through unchanged, and a null p3 goes on to voteMemoryFind as it is.
     */
    override fun invoke(p1: Int, p2: MemoryTraces.Item, p3: Boolean?) =
        client.voteMemoryFind(trace, p1, p2, p3)
}
