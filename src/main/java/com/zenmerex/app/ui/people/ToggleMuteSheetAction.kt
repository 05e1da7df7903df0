/*
 * Has the same shape as ToggleMuteAction and binds toggleMute to the UI, the muted flag, the
 * scope, sheet state, the client and the session id.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

internal class ToggleMuteSheetAction(
    private val ui: PeopleChatUi,
    private val muted: Boolean,
    private val scope: CoroutineScope,
    private val sheetUi: PeopleChatSheetUi,
    private val client: HappierClient,
    private val sessionId: String,
) : () -> Unit {
    /**
     * toggleMute receives the muted value captured at construction, whatever the mute state is by
     * the time of the call.
     */
    override fun invoke() = toggleMute(ui, muted, scope, sheetUi, client, sessionId)
}
