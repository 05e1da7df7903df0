package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult

/** Закрывает движок поиска по чату при снятии эффекта. */
private class ChatSearchDisposer(private val chatSearch: ChatSearchUi?) : DisposableEffectResult {

    /**
     * A null search UI or null engine makes this a no-op.
     */
    override fun dispose() {
        chatSearch?.engine?.close()
    }
}
