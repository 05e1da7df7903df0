package com.zenmerex.app.ui.folders

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.sessions.SessionRow

/**
 * The chats of the open folder, above or below its entries: one chat-list row each, pinned ones
 * marked as in the chat list; a tap opens the chat. A folder without chats shows nothing.
 */
@Composable
internal fun ChatsBlock(
    chats: List<SessionInfo>,
    pins: Map<String, Long>,
    onOpen: (String) -> Unit,
) {
    if (chats.isEmpty()) return
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        AppText(
            "Чаты · ${chats.size}",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 4.dp),
        )
        chats.forEach { s ->
            SessionRow(s, false, pins.containsKey(s.id), true, onOpen = { onOpen(s.id) })
        }
    }
}
