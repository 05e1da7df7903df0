/*
 * Gives a no-argument callback that tells the controller to stop speaking.
 */
package com.zenmerex.app.ui.chat

/** Stops reading aloud. */
private class StopSpeakingAction(private val controller: com.zenmerex.app.ui.chat.ChatController) : () -> Unit {
    override fun invoke() = controller.stopSpeaking()
}
