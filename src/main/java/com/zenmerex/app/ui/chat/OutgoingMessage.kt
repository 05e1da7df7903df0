package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.sync.HappierClient

/**
 * Local drafts win over uploadedAttachments when both are present, and the two lists are never
 * merged. Each draft becomes a ref with a null second field and the draft file's path, so it needs
 * no upload step first.
 */
data class OutgoingMessage(
	val localId: String,
	val text: String,
	val attachments: List<AttachmentDraft>,
	val createdAt: Long,
	val state: String,
	val error: String? = null,
	/** Delivery protocol for this message. */
	val delivery: Delivery,
	/** Skills selected for this turn. */
	val skills: List<HappierClient.Skill> = emptyList(),
	/** Scheduled delivery time, if any. */
	val deliverAt: Long? = null,
	/** Hold dispatch until the usage limit resets. */
	val afterUsageReset: Boolean = false,
	/** Set when this turn replies to / forwards another message. */
	val replyTo: ReplyRef? = null,
	val forward: ForwardRef? = null,
	/** Attachments already on the server, used when [attachments] is empty. */
	val uploadedAttachments: List<AttachmentRef> = emptyList(),
) {
	/** Wire refs for whatever attachments this turn carries. */
	val attachmentRefs: List<AttachmentRef>
		get() =
			if (attachments.isEmpty()) uploadedAttachments
			else attachments.map { a ->
				// Reuse the saved file's local path for the ref.
				AttachmentRef(
					a.name,
					null,
					a.mimeType,
					a.sizeBytes,
					a.file.path,
				)
			}
}
