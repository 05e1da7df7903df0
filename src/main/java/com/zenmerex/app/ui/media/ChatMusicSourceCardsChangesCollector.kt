package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.FlowCollector

public class ChatMusicSourceCardsChangesCollector<T>(
  private val downstream: FlowCollector<Unit>
) : FlowCollector<T> {
  /**
   * Null passes; any non-Map value throws ClassCastException instead of emitting.
   */
  public override suspend fun emit(value: T) {
    // Every map update is mapped to a plain change signal.
    value as Map<*, *>?
    downstream.emit(Unit)
  }
}
