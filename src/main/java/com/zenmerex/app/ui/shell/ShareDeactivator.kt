package com.zenmerex.app.ui.shell

import androidx.compose.runtime.DisposableEffectResult
import com.zenmerex.app.ui.chat.ChatRegistry

// Deactivates the share chats when the effect is disposed.
class ShareDeactivator(private val registry: ChatRegistry) : DisposableEffectResult {
    /**
     * Called when the effect leaves composition or its keys change.
     */
    override fun dispose() = registry.deactivateShares()
}
