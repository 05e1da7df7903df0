package com.zenmerex.app.ui.video

import androidx.compose.runtime.DisposableEffectResult

/** Marks the round as no longer shown when it leaves, if it was on the screen. */
class RoundPlaybackOnDispose(private val onScreen: Boolean) : DisposableEffectResult {
    override fun dispose() {
        // A round that was not on screen never touches the shown flag when it leaves.
        if (onScreen) RoundPlayback.shown(false)
    }
}
