package com.zenmerex.app.ui.common

/** One journal row: a title and an optional detail line. */
data class JournalEntry(
    val title: String,
    val detail: String? = null,
)
