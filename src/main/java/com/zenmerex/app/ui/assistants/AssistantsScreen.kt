package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.EmptyState
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice

/**
 * The Assistants space: one chat row per own assistant ([AssistantChatItem]), opened with
 * [onOpenChat], and «Новый ассистент» opening [CreateAssistantSheet]. [current] is the open chat.
 */
@Composable
fun AssistantsScreen(
    client: HappierClient,
    prefs: AppPrefs,
    current: String,
    onOpenChat: (SessionInfo) -> Unit,
    modifier: Modifier = Modifier,
) {
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val me = client.me.collectAsState()
    val names = client.names.collectAsState()
    val ownError = remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    val chats = remember(sessions, settings) { Assistants.list(sessions.values, settings).map { it.session } }
    val row = AssistantChatItem(chats, client, prefs, current, onOpenChat, me, names, ownError)
    Box(modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize()) {
            item(key = "new") {
                NavRow("Новый ассистент", icon = Icons.Outlined.Add, hue = Hue.Accent, onClick = { creating = true })
            }
            ownError.value?.let { text -> item(key = "error") { Notice(text) } }
            items(chats.size, key = { chats[it].id }) { i -> row(i) }
        }
        if (chats.isEmpty()) EmptyState(Icons.Outlined.SmartToy, "Ассистентов пока нет", "Создайте первого — он будет жить на вашем компьютере")
    }
    if (creating) {
        CreateAssistantSheet(
            client, prefs,
            onDismiss = { creating = false },
            onCreated = { sid, _ ->
                creating = false
                client.sessions.value[sid]?.let(onOpenChat)
            },
        )
    }
}
