/*
 * Forwards one value per upstream map: the entry keyed by the source's chat id.
 */
package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.FlowCollector

internal class ChatMusicSourceChatVersionCollector<T>(
  private val downstream: FlowCollector<Long?>,
  private val source: ChatMusicSource,
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // Generic arguments are not checked at runtime, so only a value that is not a Map fails here.
    val it = value as Map<String, Long?>
    downstream.emit(it[source.chat.id])
  }
}
