package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatMusicSourceSpecialMap8<T>(private val upstream: Flow<T?>) : Flow<Unit> {
  public override suspend fun collect(collector: FlowCollector<Unit>) {
    // The type argument is Any?, so the collector's cast does the checking.
    upstream.collect(ChatMusicSourceSpecialMap8Collector<Any?>(collector))
  }
}
