/*
 * Binds an askForgetAfter call to a no-argument callback; it captures no client or session id,
 * only the item, its list, the author, the session and the forgetting state.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo

private class AskForgetAfterAction(private val item: ChatItem, private val items: List<ChatItem>, private val forgetAuthor: String, private val session: SessionInfo?, private val forgetting: MutableState<ChatForget.Ask?>) : () -> Unit {
    override fun invoke() {
        askForgetAfter(items, forgetAuthor, session, forgetting, item)
    }
}
