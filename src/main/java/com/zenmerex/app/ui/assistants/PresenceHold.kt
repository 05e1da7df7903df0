package com.zenmerex.app.ui.assistants

/**
 * A press-and-hold tracker for a pet: [onStart] fires once the pointer has been held for [HOLD_MS]
 * without being dragged past touch slop, and returns whether this press takes the hold. [onEnd]
 * fires when that held press ends or is cancelled.
 */
class PresenceHold(
    val onStart: () -> Boolean,
    val onEnd: () -> Unit,
) {
    /**
     * presenceHold also uses this as the stillness window before onStart may fire.
     */
    companion object {
        /** The press-and-hold delay. */
        const val HOLD_MS = 400L
    }
}
