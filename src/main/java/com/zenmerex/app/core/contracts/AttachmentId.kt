package com.zenmerex.app.core.contracts

/** Opaque, non-blank attachment coordinate. */
@JvmInline value class AttachmentId(val value: String) {
    /**
     * A blank or whitespace-only value throws IllegalArgumentException at construction.
     */
    init {
        require(value.isNotBlank())
    }
}
