package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.FlowCollector

internal class ChatMusicSourceSpecialInlinedMap11Collector<T>(
  private val `$this_unsafeFlow`: FlowCollector<Unit>,
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // The cast fails for any upstream value that is not a Long.
    val `it` = value as Long
    `$this_unsafeFlow`.emit(Unit)
  }
}
