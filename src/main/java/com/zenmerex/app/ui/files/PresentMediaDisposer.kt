/*
 * Closes the mounted registration, if any, when its Compose effect is disposed.
 */
package com.zenmerex.app.ui.files

import androidx.compose.runtime.DisposableEffectResult

private class PresentMediaDisposer(private val mounted: AutoCloseable?) : DisposableEffectResult {
    override fun dispose() {
        mounted?.close()
    }
}
