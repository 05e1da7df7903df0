package com.zenmerex.app.ui.chat

/** One permission choice: an id, display text, and whether it is dangerous. */
data class PermissionOption(val id: String, val title: String, val subtitle: String, val dangerous: Boolean = false)
