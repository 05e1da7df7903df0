package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

public class ChatMusicSourceSettingsChangesCollector<T>(
  private val downstream: FlowCollector<Unit>
) : FlowCollector<T> {
  /**
   * A non-JsonObject value throws ClassCastException out of collect; null is allowed.
   */
  public override suspend fun emit(value: T) {
    // Every JSON update is mapped to a plain change signal.
    value as JsonObject?
    downstream.emit(Unit)
  }
}
