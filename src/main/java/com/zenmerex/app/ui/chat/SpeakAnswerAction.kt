package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.sync.HappierClient

private class SpeakAnswerAction(
	private val item: ChatItem,
	private val displayChat: ChatRef?,
	private val host: ChatScreenHost,
	private val controller: ChatController,
	private val messageContents: SessionMessageContents,
	private val client: HappierClient?,
) : () -> Unit {
	override fun invoke() {
		// Any item other than ChatItem.AgentText throws ClassCastException before speakAnswer
		// runs.
		speakAnswer(
			displayChat,
			host,
			controller,
			messageContents,
			client,
			item as ChatItem.AgentText,
		)
	}
}
