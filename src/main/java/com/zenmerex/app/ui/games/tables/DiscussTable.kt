/*
 * Queues a discussion prompt about a table to the opponent's chat through the client. The chat
 * opens only if enqueue returns without throwing.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.sync.HappierClient

/**
 * Отправляет сопернику просьбу разобрать партию и при успехе открывает
 * его чат; при ошибке показывает уведомление.
 */
internal suspend fun discussTable(
  table: TableItem,
  client: HappierClient,
  opponentChat: String,
  notice: MutableState<String>,
  onOpenChat: (String) -> Unit,
) {
  val prompt = "Разбери нашу партию в ${table.kind.title.lowercase()}: где был перелом?"
  runCatching {
    // The sent text adds the game kind and table id so game_state can find the game. displayText
    // keeps only the short prompt for display.
    client.enqueue(
      sid = opponentChat,
      text = prompt + "\n\n(${table.kind.title}, стол ${table.id} — game_state покажет его целиком)",
      delivery = Delivery.Queue,
      displayText = prompt,
    )
  }.onFailure {
    notice.value = "Не отправилось — проверьте связь и попробуйте ещё раз"
  }.onSuccess {
    onOpenChat(opponentChat)
  }
}
