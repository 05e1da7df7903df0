/*
 * Binds one chat item to the values askForget needs, among them the session id state and the
 * shared forgetting state, so a menu click can start forgetting with no arguments.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

private class ForgetSessionAction(
	private val item: ChatItem,
	private val items: List<ChatItem>,
	private val forgetAuthor: String,
	private val sessionId: State<String?>,
	private val client: HappierClient?,
	private val session: SessionInfo?,
	private val forgetting: MutableState<ChatForget.Ask?>,
) : () -> Unit {
	override fun invoke() {
		askForget(
			items,
			forgetAuthor,
			sessionId,
			client,
			session,
			forgetting,
			item,
		)
	}
}
