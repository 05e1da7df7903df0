/*
 * Forwards Unit for each upstream session value and drops the value itself.
 */
package com.zenmerex.app.ui.media

import com.zenmerex.app.core.model.SessionInfo
import kotlinx.coroutines.flow.FlowCollector

public class ChatMusicSourceSessionChangesCollector<T>(private val downstream: FlowCollector<Unit>) : FlowCollector<T> {
    // Signals Unit downstream for every upstream session info.
    public override suspend fun emit(value: T) {
            // Null passes this cast, so a missing session still signals; a non-null value of
            // another type throws ClassCastException.
            val info = (value as SessionInfo?)
            downstream.emit(Unit)
        }
}
