/*
 * Leaves the group through the client, then fires onGone.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient

internal suspend fun leaveGroup(
    client: HappierClient,
    sessionId: String,
    onGone: () -> Unit,
) {
    client.leaveGroup(sessionId)
    // Not reached if leaveGroup throws.
    onGone()
}
