/*
 * Suspending no-argument action that passes the captured session's id to the client's
 * cancelContinuation call.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

internal class CancelContinuation(
    private val client: HappierClient,
    private val session: SessionInfo,
) : suspend () -> Unit {
    override suspend fun invoke() {
        client.cancelContinuation(session.id)
    }
}
