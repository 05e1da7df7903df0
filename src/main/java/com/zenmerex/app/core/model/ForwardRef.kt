/*
 * Describes forwarded messages from one source and derives changed copies. One copy gains
 * transcripts for spoken files. The other blanks the text of messages that carry files,
 * attachments or unavailable attachments. Both return new instances.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.contracts.MessageRef
import com.zenmerex.app.core.people.PeopleFiles

data class ForwardRef(
    val fromSessionId: String?,
    val fromTitle: String,
    val items: List<ForwardedMessage>,
    val sourceMessages: List<MessageRef> = emptyList(),
    val file: AttachmentHandle? = null,
) {
    /** Adds transcripts, keyed by blob, for the spoken files of each message. */
    fun withTranscripts(text: (String) -> String?): ForwardRef = copy(
        items = items.map { message ->
            val found = message.files.filter { ref: PeopleFiles.Ref -> Forwards.speaks(ref) }
                .mapNotNull { ref -> text(ref.blob)?.let { ref.blob to it } }
                .toMap()
            // Merging with + lets a new transcript replace an existing one for the same blob;
            // messages with no match are returned as they are.
            if (found.isNotEmpty()) message.copy(transcripts = message.transcripts + found) else message
        },
    )

    fun withoutCaptions(): ForwardRef = copy(
        items = items.map { if (it.files.isNotEmpty() || it.attachments.isNotEmpty() || it.unavailableAttachments.isNotEmpty()) it.copy(text = "") else it },
    )
}
