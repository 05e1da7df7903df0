package com.zenmerex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText

/**
 * Asks to forget [item] (with the memory traces under it): its addresses come from the chat's rows; a message that
 * has none (not yet on the server) is not asked about.
 */
fun askForget(
    items: List<ChatItem>,
    forgetAuthor: String,
    sessionId: State<String?>,
    client: HappierClient?,
    session: SessionInfo?,
    forgetting: MutableState<ChatForget.Ask?>,
    item: ChatItem,
) {
    val sid = sessionId.value ?: return
    val rows = client?.transcript(sid)?.value?.rows.orEmpty()
    val refs = ChatForget.refsOf(item, { key -> rows[key]?.let { (it.localId ?: "") to it.seq } }, ChatForget.platesAfter(items, item))
    if (refs.isEmpty()) return
    forgetting.value = ChatForget.Ask(
        refs, null, 1, session?.thinking == true, listOfNotNull(ChatForget.shownOf(item, forgetAuthor)),
    )
}

/** Asks to forget everything written after [item]: the conversation goes back to it. */
fun askForgetAfter(
    items: List<ChatItem>,
    forgetAuthor: String,
    session: SessionInfo?,
    forgetting: MutableState<ChatForget.Ask?>,
    item: ChatItem,
) {
    val seq = (item as? ChatItem.User)?.seq ?: (item as? ChatItem.AgentText)?.seq ?: return
    forgetting.value = ChatForget.Ask(
        emptyList(), seq, ChatForget.messagesAfter(items, seq), session?.thinking == true,
        ChatForget.shownAfter(items, seq, forgetAuthor),
    )
}

/**
 * What memory holds of the asked messages. Only an assistant's chat has a memory on its computer; any other chat
 * gets empty lists.
 */
suspend fun forgetLists(info: SessionInfo?, sessionIdState: State<String?>, client: HappierClient, ask: ChatForget.Ask): ForgetMemory.Plan {
    val sid = sessionIdState.value ?: return ForgetMemory.Plan(emptyList(), emptyList())
    val slug = info?.let(Assistants::assistantSlug)
    val mid = info?.machineId?.takeIf { slug != null } ?: return ForgetMemory.Plan(emptyList(), emptyList())
    return ForgetMemory.plan(client, mid, ChatForget.selected(sid, ask), slug)
}

/** A memory in the forget dialog's list: a tick, its name and a line about it; a tap ticks or unticks it. */
@Composable
fun ForgetRecordRow(record: ForgetMemory.Record, checked: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked, { onClick() })
        Column(Modifier.weight(1f)) {
            AppText(record.title.ifBlank { record.text }, maxLines = 2, overflow = TextOverflow.Ellipsis)
            AppText(
                ChatForget.recordLine(record),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
