/*
 * Carries one message inside a forward, with an optional id and sequence, its files, attachments,
 * failed attachments with reasons, and transcripts keyed by blob. Every collection defaults to
 * empty, and toString overrides the generated one.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.people.PeopleFiles

data class ForwardedMessage(
    val author: String,
    val text: String,
    val mine: Boolean,
    val id: String? = null,
    val seq: Long? = null,
    val files: List<PeopleFiles.Ref> = emptyList(),
    val attachments: List<AttachmentRef> = emptyList(),
    val unavailableAttachments: List<ForwardFileIssue> = emptyList(),
    val transcripts: Map<String, String> = emptyMap(),
) {
    override fun toString(): String =
        "ForwardedMessage(author=" + author + ", text=" + text + ", mine=" + mine + "" + id + ", seq=" + seq +
            ", files=" + files + ", attachments=" + attachments + ", unavailableAttachments=" +
            unavailableAttachments + ", transcripts=" + transcripts + ")"
}
