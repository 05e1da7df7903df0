package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/**
 * A press-and-hold tracker for a pet: [onStart] fires once the pointer has been held for [HOLD_MS]
 * without being dragged past touch slop, and returns whether this press takes the hold. [onEnd]
 * fires when that held press ends or is cancelled.
 */
class PresenceHold(
    val onStart: () -> Boolean,
    val onEnd: () -> Unit,
) {
    /** 1 while a press holds, 0 otherwise; faces draw it as a filled ring. */
    var progress by mutableFloatStateOf(0f)

    /**
     * presenceHold also uses this as the stillness window before onStart may fire.
     */
    companion object {
        /** The press-and-hold delay. */
        const val HOLD_MS = 400L
    }
}
