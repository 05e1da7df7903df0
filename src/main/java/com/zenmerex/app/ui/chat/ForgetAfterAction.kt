/*
 * Holds one chat item with the list, author, optional session and shared forgetting state, so a
 * click can call askForgetAfter for that item.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo

private class ForgetAfterAction(
	private val item: ChatItem,
	private val items: List<ChatItem>,
	private val forgetAuthor: String,
	private val session: SessionInfo?,
	private val forgetting: MutableState<ChatForget.Ask?>,
) : () -> Unit {
	override fun invoke() {
		askForgetAfter(items, forgetAuthor, session, forgetting, item)
	}
}
