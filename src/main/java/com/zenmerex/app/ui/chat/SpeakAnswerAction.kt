package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.launch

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

/** The read-aloud action of an agent's answer row. */
internal fun speakAction(
	item: ChatItem,
	displayChat: ChatRef?,
	host: ChatScreenHost,
	controller: ChatController,
	messageContents: SessionMessageContents,
	client: HappierClient?,
): () -> Unit = SpeakAnswerAction(item, displayChat, host, controller, messageContents, client)

/**
 * Reads the agent's answer [item] aloud through the chat's voice, after the host has quieted what
 * plays ([ChatScreenHost.beforeSpeak]); nothing is spoken once the chat shows another session.
 */
internal fun speakAnswer(
	displayChat: ChatRef?,
	host: ChatScreenHost,
	controller: ChatController,
	messageContents: SessionMessageContents,
	client: HappierClient?,
	item: ChatItem.AgentText,
) {
	val speaker = controller.env.speaker ?: return controller.emit("Озвучка недоступна")
	host.beforeSpeak()
	val sid = controller.sessionId.value
	controller.scope.launch { speakGuarded({ controller.sessionId.value == sid }, controller, sid, item, speaker, null) }
}
