/*
 * Turns a flow of ChatMediaIndex.State into a flow of its rows map, which maps string keys to
 * RawMessage.
 */
package com.zenmerex.app.ui.media

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.people.ChatMediaIndex

import kotlinx.coroutines.flow.FlowCollector

internal class ChatMusicSourceIndexRowsCollector<T>(
  private val downstream: FlowCollector<Map<String, RawMessage>>,
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // Any other value throws ClassCastException before anything is emitted.
    val it = value as ChatMediaIndex.State
    downstream.emit(it.rows)
  }
}
