package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult

/**
 * The disposable the DisposableEffect asks for: runs `gone` once the
 * dictation row leaves the composition.
 */
private class DictationRowDisposable(private val gone: () -> Unit) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves or restarts on new keys.
     */
    override fun dispose() = gone()
}
