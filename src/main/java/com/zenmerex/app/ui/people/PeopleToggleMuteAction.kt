/*
 * Binds toggleMute as a no-argument callback to the chat UI, a fixed muted flag, a coroutine
 * scope, sheet state, the client and the session id.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

internal class ToggleMuteAction(
    private val ui: PeopleChatUi,
    private val muted: Boolean,
    private val scope: CoroutineScope,
    private val sheetUi: PeopleChatSheetUi,
    private val client: HappierClient,
    private val sessionId: String,
) : () -> Unit {
    /**
     * Every call passes the muted value captured at construction.
     */
    override fun invoke() = toggleMute(ui, muted, scope, sheetUi, client, sessionId)
}
