package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.DisposableEffectResult

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/**
 * При уходе из композиции закрывает сессию, если она ещё удерживается.
 */
class SessionCloseOnDispose(
    private val held: Boolean,
    private val client: HappierClient,
    private val session: SessionInfo,
) : DisposableEffectResult {
    override fun dispose() {
        // held is fixed at construction, so this check uses that value, not any later change.
        if (held) client.closeSession(session.id)
    }
}
