/*
 * Stores the inbox channel toggle in account settings through the client, writes error text to
 * failed when the update throws, then clears pending.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.inbox.InboxChannel
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Save the inbox channel toggle to account settings, mapping failure to text. */
class ChannelRowSaveAction(
    private val client: HappierClient,
    private val on: Boolean,
    private val failed: MutableState<String?>,
    private val pending: MutableState<Boolean?>,
) {
    suspend operator fun invoke() {
        // InboxChannel.into applies on to the value that updateAccountSettings passes to the
        // lambda.
        runCatching { client.updateAccountSettings { InboxChannel.into(it, on) } }
            .onFailure { failed.value = ErrorText.of(it, "нет связи с сервером") }
        pending.value = null
    }
}
