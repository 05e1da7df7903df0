package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.outbox.OutboxItem
import com.zenmerex.app.core.outbox.OutboxSender
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * The chat's outbox messages, as a flow; empty without a session or
 * without an outbox.
 */
private suspend fun FlowCollector<List<OutboxItem>>.emitOutboxItems(
  controller: ChatController,
  sessionId: String?,
) {
  val sender: OutboxSender? = controller.outbox
  // Without a session or outbox, one empty list is emitted, so collectors still receive a value.
  emitAll(
    if (sessionId != null && sender != null) {
      sender.itemsFor(sessionId)
    } else {
      flowOf(emptyList())
    },
  )
}
