package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.FlowCollector

internal class ChatMusicSourceSpecialInlinedMap10Collector<T>(
  private val `$this_unsafeFlow`: FlowCollector<Long?>,
  private val `this$0`: ChatMusicSource,
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    val `it` = value as Map<String, Long?>
    // A missing key and a key mapped to null both emit null.
    `$this_unsafeFlow`.emit(`it`[`this$0`.chat.id])
  }
}
