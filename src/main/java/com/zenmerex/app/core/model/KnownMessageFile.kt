package com.zenmerex.app.core.model

/** A file known from a message. */
data class KnownMessageFile(
    val path: String,            // remote path
    val name: String = RemotePath.name(path),
    val mimeType: String? = null,
    val sizeBytes: Long? = null,
    val modified: Long? = null,
)
