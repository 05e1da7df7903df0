/*
 * Enqueues a request to review one game in the given chat and reports the outcome through the
 * notice or callback instead of throwing.
 */
package com.zenmerex.app.ui.games

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.games.GameItem
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.sync.HappierClient

/**
 * Ставит в очередь чата просьбу разобрать партию; при успехе открывает чат,
 * при ошибке показывает уведомление.
 */
internal suspend fun sendGameDiscussion(
	client: HappierClient,
	chat: String,
	game: GameItem,
	notice: MutableState<String?>,
	onOpenChat: (String) -> Unit
) {
	// Any exception from enqueue goes to onFailure, so onOpenChat runs only after enqueue returns
	// normally.
	runCatching {
		// The sent text adds the game's kind and id, while displayText holds only the question.
		client.enqueue(
			chat,
			"Разбери нашу партию: где был перелом?\n\n" +
				"(${game.kind.title}, партия ${game.id} — game_state покажет её целиком)",
			delivery = Delivery.Queue,
			displayText = "Разбери нашу партию: где был перелом?"
		)
	}.onFailure { notice.value = "Не отправилось — проверьте связь и попробуйте ещё раз" }
		.onSuccess { onOpenChat(chat) }
}
