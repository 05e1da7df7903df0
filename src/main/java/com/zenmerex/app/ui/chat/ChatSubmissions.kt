package com.zenmerex.app.ui.chat

/**
 * Tracks which prompts this chat has already seen, so newly added ones can be told apart.
 *
 * The first observation only records a baseline and never reports anything. From there the two
 * signals are distinct, and either one is enough:
 *  - pending: a pending id that was not seen before,
 *  - committed: an own row that was not seen before and whose sequence is past the baseline.
 *
 * [added] only ever returns true once a baseline is set.
 */
class ChatSubmissions {
    /** Ids this session has observed, so they are not reported again. */
    private val seen = mutableSetOf<String>()
    /** Highest sequence observed so far; null until the first observation. */
    private var observedSeq: Long? = null

    /**
     * The first call only records a baseline and returns false. Later calls report ids first seen
     * in this call.
     */
    fun added(
        pending: Set<String>,
        ownRows: Map<String, Long>,
        latestSeq: Long,
        acceptCommitted: Boolean = true,
    ): Boolean {
        val baseline = observedSeq
        val newPending = baseline != null && pending.any { it !in seen }
        // Only own rows past the baseline count as news.
        val committed = baseline != null && acceptCommitted && ownRows.any { (id, seq) ->
            id !in seen && seq > baseline
        }
        // Ids are marked seen even when acceptCommitted is false, so those own rows are never
        // reported on later calls.
        seen += pending
        seen += ownRows.keys
        // The baseline never moves back: 10 with latestSeq 7 stays 10. A negative first latestSeq
        // becomes 0.
        observedSeq = maxOf(baseline ?: 0L, latestSeq)
        return baseline != null && (newPending || committed)
    }
}
