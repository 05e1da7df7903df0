/*
 * Shows a human chat as a row with its last activity time; the avatar is keyed by the peer found
 * for the current profile, or by the chat id when peerOf returns null.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.people.ChatAvatar
import com.zenmerex.app.ui.sessions.relativeTime

/** Human chat row — avatar of the peer (or the chat) and the last activity time. */
@Composable
fun NewTabChatRow(chat: SessionInfo, onOpenChat: (String) -> Unit, name: String, me: State<People.Profile?>, client: HappierClient) {
    // meId is null while me holds no profile, and reading me.value here recomposes the row when
    // the profile changes.
    val meId = me.value?.id
    val peer = People.peerOf(chat, meId)

    // The click lambda is remembered on onOpenChat and chat, so recompositions reuse it until
    // either changes.
    PageRow(
        onClick = remember(onOpenChat, chat) { { onOpenChat(chat.id) } },
        title = name,
        subtitle = relativeTime(chat.lastActivityAt),
    ) { ChatAvatar(client, chat, name, peer?.id ?: chat.id, 40.dp) }
}
