/*
 * Gives a resume/pause lifecycle effect a pause-or-dispose result that does nothing.
 */
package com.zenmerex.app.ui.settings

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Compose calls its hook on each pause and when the effect leaves composition.
 */
class PhoneAssistantGroupOnPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    // Nothing to release on pause or dispose.
    override fun runPauseOrOnDisposeEffect() {
    }
}
