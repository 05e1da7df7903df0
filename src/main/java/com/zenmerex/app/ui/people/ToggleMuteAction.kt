/*
 * No-argument callback forwarding captured chat, sheet, client and session values to
 * peopleChatContentToggleMute.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

private class ToggleMuteAction(
    private val ui: PeopleChatUi,
    private val muted: Boolean,
    private val scope: CoroutineScope,
    private val sheetUi: PeopleChatSheetUi,
    private val client: HappierClient,
    private val sessionId: String,
) : () -> Unit {
    override fun invoke() {
        // The muted flag is fixed at construction, so every call passes the value this instance
        // was built with.
        peopleChatContentToggleMute(ui, muted, scope, sheetUi, client, sessionId)
    }
}
