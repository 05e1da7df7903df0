/*
 * Renders one non-archived session in a lazy list. invoke looks up the session at the given index
 * and passes it to sessionsDrawerRow with archived set to false, along with every callback, the
 * client, the coroutine scope and the shared state holders.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

private class SessionRowItem(
    private val items: List<SessionInfo>,
    private val currentSessionId: String,
    private val onNewChatIn: (String, String?) -> Unit,
    private val onSelect: (String) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val client: HappierClient,
    private val pins: State<ChatPins.State>,
    private val sessions: State<Sessions.State>,
    private val links: State<ChatProjectLinks.State>,
    private val watched: State<ChatWatched.State>,
    private val error: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list's item count must equal items.size.
        val item = items[index]
        // The State holders go through unread. ArchivedRowItem reads their values itself.
        sessionsDrawerRow(
            currentSessionId = currentSessionId,
            onNewChatIn = onNewChatIn,
            onSelect = onSelect,
            coroutineScope = coroutineScope,
            client = client,
            pins = pins,
            sessions = sessions,
            links = links,
            watched = watched,
            error = error,
            s = item,
            archived = false,
        )
    }
}
