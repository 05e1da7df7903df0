/*
 * Wraps a forget request for one chat item as a no-argument callback: each call forwards the
 * captured list, author, session id, client, session, forgetting state and item to askForget.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/** Спросить о забывании этого сообщения. */
internal class AskForgetAction(
    private val item: ChatItem,
    private val items: List<ChatItem>,
    private val forgetAuthor: String,
    private val sessionId: State<String>,
    private val client: HappierClient,
    private val session: SessionInfo,
    private val forgetting: MutableState<ChatForget.Ask?>,
) : (() -> Unit
) {
    override fun invoke() = askForgetNow()

    private fun askForgetNow() {
        // sessionId is passed on as a State and not read here, so askForget can see its current
        // value.
        askForget(items, forgetAuthor, sessionId, client, session, forgetting, item)
    }
}
