/*
 * Turns an upstream flow of per-chat session maps into a flow of this source's chat SessionInfo,
 * or null when absent.
 */
package com.zenmerex.app.ui.media

import com.zenmerex.app.core.model.SessionInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatMusicSourceChatSession(private val flow: Flow<*>, public final val source: com.zenmerex.app.ui.media.ChatMusicSource) : Flow<SessionInfo?> {
    public override suspend fun collect(collector: FlowCollector<SessionInfo?>) {
        // Nothing runs until collect, and each collect wraps the downstream collector in a fresh
        // one.
        flow.collect(ChatMusicSourceChatSessionCollector(collector, source))
    }
}
