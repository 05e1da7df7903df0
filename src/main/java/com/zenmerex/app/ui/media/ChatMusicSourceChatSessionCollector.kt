package com.zenmerex.app.ui.media

import com.zenmerex.app.core.model.SessionInfo
import kotlinx.coroutines.flow.FlowCollector

public class ChatMusicSourceChatSessionCollector<T>(private val downstream: FlowCollector<SessionInfo?>, private final val source: ChatMusicSource) : FlowCollector<T> {
    // Emits the entry for the current chat's id, or null if there is none.
    public override suspend fun emit(value: T) {
            val it = (value as Map<String, SessionInfo>)
            // The chat id is read per emission, so a changed chat applies from the next map. A
            // missing key emits null rather than skipping.
            downstream.emit(it.get(source.chat.id))
        }
}
