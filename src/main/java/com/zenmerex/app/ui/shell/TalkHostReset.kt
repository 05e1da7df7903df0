package com.zenmerex.app.ui.shell

import androidx.compose.runtime.DisposableEffectResult
import com.zenmerex.app.ui.chat.ChatRegistry

// Clear the default talk host on dispose, but only if this host is still the one holding it.
class TalkHostReset(private val registry: ChatRegistry, private val talkHost: Any) : DisposableEffectResult {
    override fun dispose() {
        // Identity comparison, so a newer host that replaced this one stays registered.
        if (registry.talks.defaultHost === talkHost) registry.talks.defaultHost = null
    }
}
