/*
 * Ties a held media lease to a Compose disposable effect and releases it when the effect is
 * disposed.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.contracts.MediaLease

/** Закрывает удерживаемую аренду медиа и сбрасывает состояние. */
class PeoplePhotoLeaseDisposable(
    private val leaseDelegate: MutableState<MediaLease?>,
) : DisposableEffectResult {
    override fun dispose() {
        leaseDelegate.value?.close()
        // Clearing the state makes a repeated dispose a no-op.
        leaseDelegate.value = null
    }
}
