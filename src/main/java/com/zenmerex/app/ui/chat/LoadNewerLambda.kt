package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import com.zenmerex.app.core.sync.HappierClient

/**
 * Loads newer messages of the current session, if there is one.
 */
internal class LoadNewerLambda(
    private val sessionIdDelegate: State<String?>,
    private val client: HappierClient,
    private val reader: Any,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Without a session there is nothing to page, so the client is not called.
        val sid = sessionIdDelegate.value ?: return
        client.loadNewer(sid, reader)
    }
}
