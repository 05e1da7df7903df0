/*
 * Converts outgoing chat messages to persisted outbox items and back. Going out, reply context and
 * the uploaded-file block are put into the sent text, and the typed text is kept for display.
 * Reply, skill and attachment data go into extra meta. Coming back, that meta is parsed to restore
 * the message.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.Forwards
import com.zenmerex.app.core.model.Replies
import com.zenmerex.app.core.outbox.OutboxItem
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonObject

/** Конвертация: [OutgoingMessage] (домен) ↔ [OutboxItem] (сохранение). */
internal fun OutgoingMessage.toOutboxItem(
    sessionId: String,
    uploaded: List<HappierClient.UploadedFile> = emptyList(),
): OutboxItem {
    // With a reply set, the sent text comes from Replies.agentText; otherwise it is the typed
    // text.
    var dataText = replyTo?.let { Replies.agentText(it, text) } ?: text
    if (uploaded.isNotEmpty()) {
        // Blank parts are dropped, so a message with files but no text carries only the
        // attachments block.
        dataText = listOf(dataText, HappierClient.attachmentsBlock(uploaded))
            .filter { it.isNotBlank() }.joinToString("\n\n")
    }
    // Null when the sent text is just the typed text.
    val display = if (uploaded.isEmpty() && replyTo == null) null else text
    val meta = HappierClient.withSkills(
        if (uploaded.isEmpty()) emptyMap() else HappierClient.attachmentsMeta(uploaded), skills
    ) + (replyTo?.let { mapOf("homeagentReplyToV1" to Replies.meta(it)) } ?: emptyMap())
    return OutboxItem(
        localId = localId, sessionId = sessionId, text = dataText,
        displayText = display, extraMeta = meta, delivery = delivery,
        createdAt = createdAt, deliverAt = deliverAt, afterUsageReset = afterUsageReset,
    )
}

internal fun OutboxItem.toOutgoingMessage(): OutgoingMessage {
    // While preparation is pending, Sending shows as uploading, and the preparation status fills
    // in for a missing error.
    val uploading = preparation != null
    return OutgoingMessage(
        localId,
        displayText ?: text,
        emptyList(),
        createdAt = createdAt,
        state = when (state) {
            OutboxItem.State.Waiting -> "waiting"
            OutboxItem.State.Sending -> if (uploading) "uploading" else "sending"
            OutboxItem.State.Failed -> "failed"
        },
        error = error ?: preparationStatus,
        delivery = delivery,
        deliverAt = deliverAt,
        afterUsageReset = afterUsageReset,
        replyTo = Replies.parse(JsonObject(extraMeta)),
        forward = Forwards.parse(JsonObject(extraMeta)),
        uploadedAttachments = AttachmentRef.parse(JsonObject(extraMeta)),
    )
}
