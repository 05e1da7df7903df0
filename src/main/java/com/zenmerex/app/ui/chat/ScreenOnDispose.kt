package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult

/** Stops keeping the screen on when the live talk view is disposed. */
internal class ScreenOnDispose(private val platform: ChatPlatform) : DisposableEffectResult {
    /**
     * Clears the flag however the view leaves composition.
     */
    override fun dispose() = platform.keepScreenOn(false)
}
