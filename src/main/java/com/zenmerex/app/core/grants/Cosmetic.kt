package com.zenmerex.app.core.grants

/**
 * A cosmetic item of a given kind.
 */
data class Cosmetic(
    val id: String,
    val kind: CosmeticKind,
    val title: String,
    /** Offered for choice only to those who own it. */
    val exclusive: Boolean = false,
    /** A shorter label; defaults to [title]. */
    val short: String = title,
    /** An optional description. */
    val note: String? = null,
)
