/*
 * Draws the lazy-list row at a given index: it looks up the session in items and wraps
 * NewTabChatContent in a GroupRow.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.common.GroupRow

class NewTabChatRow12(
    private val items: List<SessionInfo>,
    private val chats: List<SessionInfo>,
    private val onOpenChat: (String) -> Unit,
    private val machines: State<List<MachineEnv>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(
        i: Int,
    ) {
        val session = items[i]
        // The total is chats.size while the session comes from items, so both lists must share
        // indices.
        GroupRow(index = i, total = chats.size) {
                    NewTabChatContent(onOpenChat, session, machines)
                }
    }
}
