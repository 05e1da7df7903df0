/*
 * Subtracts one from a shared media-shown counter each time the disposable effect that returned
 * this object is disposed.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState

/** Уменьшает счётчик показанных медиа при снятии эффекта. */
private class MediaShownDisposer(private val mediaShownDelegate: MutableIntState) : DisposableEffectResult {

    override fun dispose() {
        // There is no lower bound, so each dispose lowers the value by exactly one.
        mediaShownDelegate.intValue = mediaShownDelegate.intValue - 1
    }
}
