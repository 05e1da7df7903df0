package com.zenmerex.app.ui.shell

import com.zenmerex.app.ui.chat.AttachmentSource
import kotlinx.coroutines.flow.FlowCollector
import java.util.UUID

// Offers each shared attachment to the inbox under a fresh id with an empty title.
class AttachmentShareCollector(private val inbox: ShellInbox) : FlowCollector<AttachmentSource> {
    override suspend fun emit(value: AttachmentSource) {
        // A random id per emission, so repeated shares of the same attachment stay distinct
        // offers.
        val offerId = UUID.randomUUID().toString()
        inbox.offerShare(offerId, "", listOf(value))
    }
}
