/*
 * Packages an askForget call as a no-argument callback, capturing the chat item and every other
 * argument askForget takes.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

private class AskForgetAction(private val item: ChatItem, private val items: List<ChatItem>, private val forgetAuthor: String, private val sessionId: State<String>, private val client: HappierClient, private val session: SessionInfo?, private val forgetting: MutableState<ChatForget.Ask?>) : () -> Unit {
    override fun invoke() {
        // The State object itself is passed along, not its String value, so nothing reads
        // sessionId here.
        askForget(items, forgetAuthor, sessionId, client, session, forgetting, item)
    }
}
