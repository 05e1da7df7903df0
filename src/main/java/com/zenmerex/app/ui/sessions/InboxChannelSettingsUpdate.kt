/*
 * Updates account settings through the client, with InboxChannel.into applied to the current value
 * with false as the transform.
 */
package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.inbox.InboxChannel
import com.zenmerex.app.core.sync.HappierClient

class InboxChannelSettingsUpdate(private val client: HappierClient) : suspend () -> Unit {
    override suspend fun invoke() {
        client.updateAccountSettings { InboxChannel.into(it, false) }
    }
}
