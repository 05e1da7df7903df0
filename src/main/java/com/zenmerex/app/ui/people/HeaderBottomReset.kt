package com.zenmerex.app.ui.people

import androidx.compose.runtime.DisposableEffectResult

/** Resets the tracked header bottom when the effect leaves. */
private class HeaderBottomReset(
    private val track: ProfileHeaderTrack,
) : DisposableEffectResult {
    override fun dispose() {
        // Float.MIN_VALUE is the smallest positive Float, just above zero, not negative.
        track.headerBottom = Float.MIN_VALUE
    }
}
