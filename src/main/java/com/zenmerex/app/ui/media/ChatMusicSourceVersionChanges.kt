/*
 * Turns each Long from upstream into one Unit tick, keeping the number of emissions but not their
 * values.
 */
package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatMusicSourceVersionChanges(
  private val upstream: Flow<Long>,
) : Flow<Unit> {
  override suspend fun collect(collector: FlowCollector<Unit>) {
    upstream.collect(ChatMusicSourceVersionChangesCollector(collector))
  }
}
