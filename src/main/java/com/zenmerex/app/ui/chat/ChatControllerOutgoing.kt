package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.outbox.OutboxItem

/** Merges [server] messages with the queued outbox items, sorted by creation time. A message whose
 * localId is also queued is dropped in favour of its queued form, so it is not shown twice. */
internal class ChatControllerOutgoing {
    fun merge(server: List<OutgoingMessage>, queued: List<OutboxItem>): List<OutgoingMessage> {
        // Holds the queued localIds; e.g. server [a, b] with queued [b] gives a plus queued b.
        val onServer = queued.mapTo(HashSet()) { it.localId }
        val remaining = server.filter { it.localId !in onServer }
        // sortedBy is stable, so equal createdAt keeps server messages first.
        return (remaining + queued.map { it.toOutgoingMessage() }).sortedBy { it.createdAt }
    }
}
