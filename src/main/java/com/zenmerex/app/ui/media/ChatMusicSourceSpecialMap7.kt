package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatMusicSourceSpecialMap7<T>(private val `$this_unsafeTransform`: Flow<T?>) : Flow<Unit> {
  public override suspend fun collect(collector: FlowCollector<Unit>) {
    // Every upstream value, duplicates included, yields one Unit; nothing is filtered.
    `$this_unsafeTransform`.collect(ChatMusicSourceSpecialMap7Collector<Any?>(collector))
  }
}
