package com.zenmerex.app.core.sync

/**
 * Marks the chat as read.
 */
internal class UnreadMark(private val client: HappierClient) {
    suspend operator fun invoke(s: String) {
        // The true flag marks the chat as read, and nothing is returned.
        client.setReadState(s, true)
    }
}
