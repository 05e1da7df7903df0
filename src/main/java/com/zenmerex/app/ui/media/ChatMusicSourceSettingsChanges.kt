/*
 * Re-emits every upstream JSON object update, null included, as a bare Unit change signal,
 * dropping the value.
 */
package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatMusicSourceSettingsChanges<T>(private val upstream: Flow<T?>) : Flow<Unit> {
  public override suspend fun collect(collector: FlowCollector<Unit>) {
    // The collector casts each value, so a non-null value that is not a JsonObject throws
    // ClassCastException.
    upstream.collect(ChatMusicSourceSettingsChangesCollector<Any?>(collector))
  }
}
