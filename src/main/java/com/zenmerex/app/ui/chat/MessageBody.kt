package com.zenmerex.app.ui.chat

// A message's text, whether it renders as Markdown, and what an Ask about a part of it calls.
class MessageBody(
    val text: String,
    val markdown: Boolean = true,
    val onAsk: ((String) -> Unit)? = null,
)
