/*
 * On dispose, closes any lease in the given state, then nulls it, so a second dispose does
 * nothing.
 */
package com.zenmerex.app.ui.files

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.contracts.MediaLease

private class MediaThumbDisposer(
    private val leaseState: MutableState<MediaLease?>,
) : DisposableEffectResult {
    override fun dispose() {
        leaseState.value?.close()
        leaseState.value = null
    }
}
