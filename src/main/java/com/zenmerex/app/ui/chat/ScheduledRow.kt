package com.zenmerex.app.ui.chat

/**
 * One scheduled message as a row: its text, a status line, and the row's actions. A null action
 * means the row does not offer it.
 */
class ScheduledRow(
    val localId: String,
    val text: String,
    val status: String,
    /** True when [status] describes a failure. */
    val isError: Boolean,
    val spinning: Boolean = false,
    val onSendNow: (() -> Unit)? = null,
    val onEdit: (() -> Unit)? = null,
    val onCancel: (() -> Unit)? = null,
    val openAtStart: Boolean = false,
)
