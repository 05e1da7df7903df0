package com.zenmerex.app.phone

import android.content.Intent
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

class AssistRecognizer : RecognitionService() {
    // Recognition isn't offered here; every request is answered with a client error.
    override fun onStartListening(recognizerIntent: Intent?, listener: Callback?) {
        // runCatching keeps a failing call back to a gone client from crashing the service.
        runCatching { listener?.error(SpeechRecognizer.ERROR_CLIENT) }
    }
    /**
     * Nothing is ever started, so stop and cancel have nothing to undo.
     */
    override fun onStopListening(listener: Callback?) {}
    override fun onCancel(listener: Callback?) {}
}
