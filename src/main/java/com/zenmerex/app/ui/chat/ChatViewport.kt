package com.zenmerex.app.ui.chat

/**
 * One laid-out viewport of chat rows: its size, the padding before and after the placed rows,
 * the row count, and the rows themselves.
 */
internal data class ChatViewport(
    val width: Int,
    val height: Int,
    val beforePadding: Int,
    val afterPadding: Int,
    val count: Int,
    val rows: List<VisibleChatRow>,
)
