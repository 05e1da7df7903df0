/*
 * When the Compose effect leaves composition, this sets alive to false on the shared RecordLife.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.DisposableEffectResult

class ChatLifeDispose(
    private val chatLife: RecordLife,
) : DisposableEffectResult {
    override fun dispose() {
        chatLife.alive = false
    }
}
