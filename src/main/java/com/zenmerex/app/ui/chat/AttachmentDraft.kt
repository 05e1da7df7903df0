package com.zenmerex.app.ui.chat

import java.io.File

/** One attachment held as a file. [progress]/[error] are UI state. */
data class AttachmentDraft(
    val id: String,
    val file: File,
    val name: String,
    val mimeType: String?,
    val sizeBytes: Long,
    val progress: Float? = null,
    val error: String? = null,
    val asFile: Boolean = false,
) {
    /** True when the MIME type is an image type. */
    val isImage: Boolean get() = mimeType?.startsWith("image/") == true
}
