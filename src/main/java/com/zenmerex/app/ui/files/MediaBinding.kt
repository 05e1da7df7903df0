package com.zenmerex.app.ui.files

import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.contracts.AttachmentKind
import com.zenmerex.app.core.contracts.MediaRepository

/**
 * The way to an attachment: the repository to read it from, its handle and
 * version, its kind if known, and whether it is still available.
 */
data class MediaBinding(
    val repository: MediaRepository,
    val handle: AttachmentHandle,
    val version: String,
    val kind: AttachmentKind? = null,
    val available: () -> Boolean = { true },
) {
    // Equality leaves out [available].
    override fun equals(other: Any?): Boolean {
        // Lambdas compare by identity, so including available would make every rebuilt binding
        // unequal.
        if (this === other) return true
        if (other !is MediaBinding) return false
        return repository == other.repository && handle == other.handle &&
            version == other.version && kind == other.kind
    }

    // Hashes the same four fields equals compares, keeping equal bindings hashed alike.
    override fun hashCode(): Int = listOf(repository, handle, version, kind).hashCode()
}
