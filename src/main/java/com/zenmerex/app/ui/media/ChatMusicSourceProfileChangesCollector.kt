package com.zenmerex.app.ui.media

import com.zenmerex.app.core.people.People

import kotlinx.coroutines.flow.FlowCollector

public class ChatMusicSourceProfileChangesCollector<T>(
  private val downstream: FlowCollector<Unit>
) : FlowCollector<T> {
  /**
   * Null passes the cast; any other non-Profile value throws ClassCastException before emitting.
   */
  public override suspend fun emit(value: T) {
    // Every profile update is mapped to a plain change signal.
    value as People.Profile?
    downstream.emit(Unit)
  }
}
