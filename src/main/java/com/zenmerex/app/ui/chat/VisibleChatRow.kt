package com.zenmerex.app.ui.chat

/**
 * Data class, so rows with equal key and bottom compare equal.
 */
private data class VisibleChatRow(val key: Any, val bottom: Int)
