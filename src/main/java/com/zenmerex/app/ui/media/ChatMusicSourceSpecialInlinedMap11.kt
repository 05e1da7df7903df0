package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Signals each upstream Long as Unit; the number itself is discarded.
 */
internal class ChatMusicSourceSpecialInlinedMap11(
  private val `$this$map`: Flow<Long>,
) : Flow<Unit> {
  override suspend fun collect(collector: FlowCollector<Unit>) {
    `$this$map`.collect(ChatMusicSourceSpecialInlinedMap11Collector(collector))
  }
}
