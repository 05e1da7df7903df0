/*
 * Emits one Unit per upstream value after casting it to Long.
 */
package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.FlowCollector

internal class ChatMusicSourceVersionChangesCollector<T>(
  private val downstream: FlowCollector<Unit>,
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    val it = value as Long
    // The emit call suspends until downstream returns, so upstream cannot run ahead.
    downstream.emit(Unit)
  }
}
