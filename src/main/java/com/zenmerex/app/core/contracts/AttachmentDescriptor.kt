/*
 * Pairs an attachment handle with display metadata; unavailable defaults to null and provenance to
 * Explicit.
 */
package com.zenmerex.app.core.contracts

data class AttachmentDescriptor(
    val handle: AttachmentHandle,
    val name: String,
    val mimeType: String?,
    val kind: AttachmentKind,
    val sizeBytes: Long?,
    val unavailable: ActionFailure? = null,
    val provenance: AttachmentProvenance = AttachmentProvenance.Explicit,
)
