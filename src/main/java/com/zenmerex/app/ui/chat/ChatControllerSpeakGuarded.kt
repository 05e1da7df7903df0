package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.MachineTts

/**
 * Shows the voice [status] of the machine [machineId].
 */
private class ChatControllerSpeakGuarded(
    private val controller: ChatController,
    private val machineId: String,
    private val status: MachineTts.Status,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Shows the status captured when this action was built, not a fresh one.
        controller.showVoice(machineId, status)
    }
}
