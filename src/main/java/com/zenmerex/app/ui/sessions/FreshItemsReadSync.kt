/*
 * Marks a batch of fresh feed items read in the feed, then sets the read state through the client
 * for each session they belong to. The session map is read at call time.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.State
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

class FreshItemsReadSync(
    private val fresh: List<InboxFeed.Item>,
    private val feed: InboxFeed,
    private val client: HappierClient,
    private val sessions: State<Map<String, SessionInfo>>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Every item is marked in the feed first, even if a later client call throws.
        fresh.forEach { feed.markRead(it.id) }
        // Clear the unread flag once per session that is still marked unread.
        fresh.map { it.sessionId }.distinct().forEach { sid ->
            if (sessions.value[sid]?.unread == true)
                // A session missing from the map or already read gets no call. For example, three
                // items over two sessions where only one is unread yield one setReadState.
                client.setReadState(sid, true)
        }
    }
}
