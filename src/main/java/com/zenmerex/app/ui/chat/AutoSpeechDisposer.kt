/*
 * When the Compose effect ends, releases this speech surface from the controller first, then
 * removes it from autoSpeech.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult

internal class AutoSpeechDisposer(
    private val controller: ChatController,
    private val speechSurface: Any,
) : DisposableEffectResult {
    override fun dispose() {
        controller.releaseAutoSpeech(speechSurface)
        controller.autoSpeech.leave(speechSurface)
    }
}
