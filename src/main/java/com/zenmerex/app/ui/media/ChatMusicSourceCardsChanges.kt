/*
 * Re-emits every upstream update, null included, as a bare Unit change signal, dropping the value.
 */
package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatMusicSourceCardsChanges<T>(private val upstream: Flow<T?>) : Flow<Unit> {
  public override suspend fun collect(collector: FlowCollector<Unit>) {
    // The collector casts each value, so a non-null value that is not a map throws
    // ClassCastException.
    upstream.collect(ChatMusicSourceCardsChangesCollector<Any?>(collector))
  }
}
