/*
 * Renders one archived session in a lazy list. invoke looks up the session at the given index,
 * works out its origin from the current sessions, links and watched state, and shows an
 * ArchivedRow whose click selects the session and whose unarchive action calls
 * sessionsDrawerArchive.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

private class ArchivedRowItem(
    private val items: List<SessionInfo>,
    private val onSelect: (String) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val client: HappierClient,
    private val sessions: State<Sessions.State>,
    private val links: State<ChatProjectLinks.State>,
    private val watched: State<ChatWatched.State>,
    private val error: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list's item count must equal items.size.
        val item = items[index]
        val origin = chatOrigin(item, sessions.value, links.value, watched.value)
        // remember keeps each callback lambda the same across recompositions until one of its
        // listed keys changes.
        ArchivedRow(
            item,
            origin = origin,
            onClick = remember(onSelect, item) { { onSelect(item.id) } },
            onUnarchive = remember(coroutineScope, client, item) {
                { sessionsDrawerArchive(coroutineScope, client, error, item) }
            },
        )
    }
}
