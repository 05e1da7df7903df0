/*
 * Maps each map from upstream to the value stored under source.chat.id, emitting null when that
 * chat has no entry.
 */
package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatMusicSourceChatVersion(
  private val upstream: Flow<Map<String, Long?>>,
  private val source: ChatMusicSource,
) : Flow<Long?> {
  override suspend fun collect(collector: FlowCollector<Long?>) {
    // Each call to collect starts its own collection of upstream, and the collectors share no
    // state.
    upstream.collect(ChatMusicSourceChatVersionCollector(collector, source))
  }
}
