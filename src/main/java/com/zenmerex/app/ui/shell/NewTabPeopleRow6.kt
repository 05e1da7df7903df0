/*
 * Draws the person row at a given index: each entry pairs a session with an environment id, and
 * both go with the me state and the client to NewTabPersonContent.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.GroupRow

class NewTabPeopleRow6(
    private val items: List<Pair<SessionInfo, String>>,
    private val people: List<Pair<SessionInfo, String>>,
    private val onOpenChat: (String) -> Unit,
    private val me: State<String>,
    private val client: HappierClient,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(
        i: Int,
    ) {
        val (session, envId) = items[i]
        // Position i is counted against people, so items must follow the same order.
        GroupRow(index = i, total = people.size) {
                    NewTabPersonContent(session, onOpenChat, envId, me, client)
                }
    }
}
