/*
 * Watches dictation states and stops automatic speaking whenever one reports recording or
 * transcribing; all other states are ignored.
 */
package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class ChatControllerAutoSpeechCollector(
    private val controller: ChatController,
) : FlowCollector<Dictation> {
    override suspend fun emit(value: Dictation) {
        if (value is Dictation.Recording || value is Dictation.Transcribing) controller.stopAutoSpeaking()
    }
}
