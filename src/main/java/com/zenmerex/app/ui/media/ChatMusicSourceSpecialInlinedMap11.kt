package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Signals each upstream Long as Unit; the number itself is discarded.
 */
internal class ChatMusicSourceSpecialInlinedMap11(
  private val upstream: Flow<Long>,
) : Flow<Unit> {
  override suspend fun collect(collector: FlowCollector<Unit>) {
    upstream.collect(ChatMusicSourceSpecialInlinedMap11Collector(collector))
  }
}
