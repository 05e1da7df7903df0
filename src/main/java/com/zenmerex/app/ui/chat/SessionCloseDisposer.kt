/*
 * When the effect is disposed, closes the session on the client if an id was given; a null sid
 * closes nothing.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import com.zenmerex.app.core.sync.HappierClient

internal class SessionCloseDisposer(
    private val sid: String?,
    private val client: HappierClient,
) : DisposableEffectResult {
    override fun dispose() {
        val id = sid
        if (id != null) {
            client.closeSession(id)
        }
    }
}
