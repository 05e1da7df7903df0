package com.zenmerex.app.ui.notes

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/** Runs the latest keep-now callback when the effect leaves the composition. */
private class KeepNowDisposable(
    private val keepNow: State<() -> Unit>,
) : DisposableEffectResult {
    /**
     * Reads the state only at dispose time, so a recomposed callback still runs.
     */
    override fun dispose() = keepNow.value()
}
