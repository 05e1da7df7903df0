package com.zenmerex.app.core.phone

/**
 * This device's record of a phone action run.
 */
data class PhoneLocal(
    val status: PhoneActions.Status,
    val undo: PhoneUndo?,
    val detail: String? = null,
    val until: Long? = null,
    val confirmed: Boolean = true,
    val label: String? = null,
)
