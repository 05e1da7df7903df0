/*
 * Holds one revision of a message's text, source and attachments; construction rejects a blank
 * revision or any attachment sourced from another message.
 */
package com.zenmerex.app.core.contracts

data class MessageContent(
    val message: MessageRef,
    val revision: String,
    val text: String,
    val source: MessageSource?,
    val attachments: List<AttachmentDescriptor>,
) {
    init {
        require(revision.isNotBlank())
        require(attachments.all { it.handle.source == message })
    }
}
