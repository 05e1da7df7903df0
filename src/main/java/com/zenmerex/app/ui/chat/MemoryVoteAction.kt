package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.sync.HappierClient

/** Records a vote on one found memory of [trace]. */
internal class MemoryVoteAction(private val client: HappierClient, private val trace: MemoryTraces.Trace) :
    (Int, MemoryTraces.Item, Boolean?) -> Unit {
    /**
     * index and item pass through unchanged, and a null useful goes on to voteMemoryFind as it is.
     */
    override fun invoke(index: Int, item: MemoryTraces.Item, useful: Boolean?) =
        client.voteMemoryFind(trace, index, item, useful)
}
