package com.zenmerex.app.ui.chat

/** Отметки под своим сообщением. */
enum class TickState { Sending, Sent, Read, Failed }
