package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult

/** Ends the current talk on dispose if it belongs to this host. */
internal class ClearTalkOnDispose(private val talks: LiveTalks, private val host: Any?) : DisposableEffectResult {
    override fun dispose() {
        // Identity check, so a talk begun by another host keeps running.
        talks.current.value?.takeIf { it.host === host }?.controller?.endTalk()
    }
}
