/*
 * Supplies a no-argument callback that marks the schedule sheet open.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

/** Opens the schedule sheet. */
private class OpenScheduleAction(private val scheduleOpen: MutableState<Boolean>) : () -> Unit {
    /**
     * Repeated calls just set true again.
     */
    override fun invoke() = chatScreenBodySetScheduleOpen(scheduleOpen, true)
}
