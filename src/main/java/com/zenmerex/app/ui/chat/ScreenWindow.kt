package com.zenmerex.app.ui.chat

/**
 * One window a user can point the assistant's screen capture at, identified by id and shown by title.
 */
data class ScreenWindow(val id: Long, val title: String)
