package com.zenmerex.app.ui.media

import com.zenmerex.app.core.people.PeopleKeys

import kotlinx.coroutines.flow.FlowCollector

public class ChatMusicSourceMyCardChangesCollector<T>(
  private val downstream: FlowCollector<Unit>
) : FlowCollector<T> {
  /**
   * The cast checks type only; null passes, other non-Card values throw ClassCastException.
   */
  public override suspend fun emit(value: T) {
    // Every card update is mapped to a plain change signal.
    value as PeopleKeys.Card?
    downstream.emit(Unit)
  }
}
