package com.zenmerex.app.core.model

/**
 * The session that sent a transcript turn, identified by [sessionId], with an optional [title]
 * and sender [name].
 */
data class SenderRef(
    val sessionId: String,
    val title: String?,
    val assistant: Boolean,
    val name: String?,
    // Whether this turn answers back to the sender.
    val replyBack: Boolean = false,
    // The sender message this turn answers, if any.
    val replyId: String? = null,
) {
    /** True for an assistant turn that answers back to the sender. */
    val goesBack: Boolean get() = assistant && (replyBack || replyId != null)
}
