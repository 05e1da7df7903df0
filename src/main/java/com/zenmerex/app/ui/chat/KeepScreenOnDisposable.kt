package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult

/** Ao sair, deixa de manter a tela acesa, se ela tinha sido mantida. */
class KeepScreenOnDisposable(private val keepAwake: Boolean, private val platform: ChatPlatform) : DisposableEffectResult {
    override fun dispose() {
        // Only when keepAwake is set; otherwise the platform flag is left alone.
        if (keepAwake) platform.keepScreenOn(false)
    }
}
