package com.zenmerex.app.ui.chat

/**
 * Which message the pointer is over, and how to reply to it — published by a message
 * row on pointer enter and exit.
 */
internal object HoveredMessage {
    private var action: (() -> Unit)? = null
    private var owner: Any? = null // the row that set it, so a slow neighbour's Exit can't unset a fresh Enter

    /**
     * A new row takes over at once, without waiting for the previous row's exit.
     */
    fun enter(who: Any, onReply: () -> Unit) {
        owner = who
        action = onReply
    }

    fun exit(who: Any) {
        if (owner === who) { owner = null
            action = null }
    }

    /** Open the reply for whatever is hovered — true when there was something. */
    fun reply(): Boolean {
        // Reads the action once, so the call runs the action set when reply began.
        val current = action
        return if (current == null) {
            false
        } else {
            current()
            true
        }
    }
}
