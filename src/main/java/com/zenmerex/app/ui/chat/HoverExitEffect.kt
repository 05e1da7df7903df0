package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult

// Leaves the hovered-message state when the effect is disposed.
internal class HoverExitEffect(private val me: Any) : DisposableEffectResult {
    override fun dispose() {
        // This runs on disposal and passes the owner given at construction.
        HoveredMessage.exit(me)
    }
}
