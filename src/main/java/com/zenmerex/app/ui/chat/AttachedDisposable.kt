/*
 * Ends a Compose DisposableEffect by setting the shared attached flag back to false when disposed.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class AttachedDisposable(private val attachedDelegate: MutableState<Boolean>) :
    DisposableEffectResult {
    override fun dispose() {
        attachedDelegate.value = false
    }
}
