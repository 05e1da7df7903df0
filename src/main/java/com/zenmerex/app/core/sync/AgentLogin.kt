package com.zenmerex.app.core.sync

/**
 * detail is nullable, so a Status may carry no extra text.
 */
object AgentLogin {
    /** Login state of one provider CLI. */
    data class Status(
        val provider: String,
        val loggedIn: Boolean,
        val detail: String?,
    )
}
