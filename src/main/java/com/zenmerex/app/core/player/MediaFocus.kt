/*
 * Keeps a single process-wide owner and its stop callback behind the object's own lock.
 */
package com.zenmerex.app.core.player

/**
 * Only one owner at a time may hold the live media handle; a new owner
 * stops the previous one.
 */
object MediaFocus {
    private var owner: Any? = null
    private var stopper: (() -> Unit)? = null

    /**
     * The previous owner's stopper is invoked after the lock is released, and
     * any failure it throws is swallowed.
     */
    fun take(owner: Any, stop: () -> Unit) {
        val previous = synchronized(this) {
            val current = this.owner
            // Compared by identity, so an owner that takes again replaces its stopper without
            // being stopped itself.
            val outgoing = if (current != null && current !== owner) stopper else null
            this.owner = owner
            stopper = stop
            outgoing
        }
        previous ?.let { runCatching(it) }
    }

    fun release(owner: Any) = synchronized(this) {
        // A release from a stale owner is ignored, leaving a newer owner in place.
        if (this.owner === owner) {
            this.owner = null
            stopper = null
        }
    }
}
