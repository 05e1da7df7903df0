package com.zenmerex.app.ui.common

import androidx.compose.runtime.DisposableEffectResult

/**
 * Tells the line it has left composition.
 */
internal class RowLineOnDispose(
    private val line: RowLine,
) : DisposableEffectResult {
    /**
     * Runs when the owning effect leaves composition or its keys change.
     */
    override fun dispose() {
        line.gone()
    }
}
