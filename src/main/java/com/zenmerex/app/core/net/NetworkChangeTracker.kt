package com.zenmerex.app.core.net

/**
 * Tells the first network observation apart from later ones, so that only a
 * repeated observation counts as a change.
 */
class NetworkChangeTracker {
    private var seen = false

    /** Whether an observation was already recorded since creation or the last
     * [reset]; records this one. */
    fun isChange(): Boolean = synchronized(this) {
        // Read and set under one lock, so of two concurrent first calls exactly one gets false.
        val result = seen
        seen = true
        result
    }

    /** Forgets earlier observations. */
    fun reset() = synchronized(this) { seen = false }
}
