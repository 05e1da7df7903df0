package com.zenmerex.app.core.contracts

/** Batch cell: recipient, source message and optional attachment. */
data class BatchItemRef(
    val recipient: ChatRef,
    val message: MessageRef,
    val attachment: AttachmentId?,
)
