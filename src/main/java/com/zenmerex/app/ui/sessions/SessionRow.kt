/*
 * Renders a chat list row and a search-result wrapper around it. SessionRow builds a secondary
 * line from the folder name, relative time and archive flag. It draws the pin mark and the add and
 * menu buttons only when their flag or callback is present. ChatRow turns taps into client calls
 * on the given scope: a tap opens the chat by id, a long press toggles the pin and the menu
 * toggles the archive. Any failure is reported as text through onError.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Строка чата: аватар агента, название, папка (кроме [compact]) и давность, отметка закрепления.
 * Долгое нажатие — [onLongClick]; меню справа — [onKebabOpen]; «+» — новый чат в той же папке.
 * [grouped] — строка внутри группы, с отступом слева.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SessionRow(
    item: SessionInfo,
    grouped: Boolean,
    pinned: Boolean,
    compact: Boolean,
    onOpen: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    onKebabOpen: (() -> Unit)? = null,
    onTertiaryAction: (() -> Unit)? = null,
    onNewChatIn: (() -> Unit)? = null,
) {
    // A missing part drops out. The folder is the last segment of path, hidden in compact mode or
    // when the path ends in '/'. The time is empty when lastActivityAt is 0 or less. For path
    // "/home/u/proj" and activity 5 minutes ago, the line reads "proj · 5 мин".
    val sub = listOfNotNull(
        item.path?.takeIf { !compact }?.substringAfterLast('/')?.takeIf { it.isNotEmpty() },
        relativeTime(item.lastActivityAt).takeIf { it.isNotEmpty() },
        if (item.inArchive) "в архиве" else null,
    ).joinToString(" · ")
    // A long press falls back to onTertiaryAction when onLongClick is null; with both null, no
    // long-press action is set. Grouped rows start at 28dp instead of 16dp.
    Row(
        Modifier.fillMaxWidth()
            .combinedClickable(onClick = onOpen, onLongClick = onLongClick ?: onTertiaryAction)
            .padding(start = if (grouped) 28.dp else 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AgentAvatar(item.agent, 32.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // A blank title shows as «Новый чат». Unread chats get a semi-bold title, and other
            // chats keep the style's own weight.
            AppText(
                item.title.ifBlank { "Новый чат" },
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = if (item.unread) FontWeight.SemiBold else null,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The secondary line is skipped when no part survived, so such rows show the title
            // alone.
            if (sub.isNotEmpty()) AppText(
                sub,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (pinned) Icon(
            Icons.Outlined.PushPin, contentDescription = "Закреплён",
            modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The add and menu buttons exist only when their callbacks are given, so the row can end
        // with zero, one or two buttons.
        if (onNewChatIn != null) IconButton(onClick = onNewChatIn) {
            Icon(Icons.Outlined.Add, contentDescription = "Новый чат в этой папке")
        }
        if (onKebabOpen != null) IconButton(onClick = onKebabOpen) {
            Icon(Icons.Outlined.MoreVert, contentDescription = "Меню чата")
        }
    }
}

/**
 * Строка чата в поиске: нажатие открывает чат, долгое — закрепляет или открепляет его,
 * меню — убирает в архив или возвращает из него. Ошибки — в [onError].
 */
@Composable
internal fun ChatRow(
    s: SessionInfo,
    pinnedAt: Long?,
    onOpen: (String) -> Unit,
    client: HappierClient,
    scope: CoroutineScope,
    onError: (String) -> Unit,
    onNewChatIn: ((String, String) -> Unit)?,
) {
    // act launches block on the caller's scope and catches any failure, passing it with fallback
    // to ErrorText.of and sending the result to onError. A success reports nothing.
    fun act(fallback: String, block: suspend () -> Unit) {
        scope.launch { runCatching { block() }.onFailure { onError(ErrorText.of(it, fallback)) } }
    }
    // machineId and path are copied to locals so the null checks below can smart-cast them inside
    // the callback.
    val machine = s.machineId
    val path = s.path
    // A long press sends the opposite of the pin state: a null pinnedAt pins, and any value
    // unpins. The menu flips inArchive the same way. The add button needs a callback, a machine
    // and a path all present.
    SessionRow(
        item = s,
        grouped = false,
        pinned = pinnedAt != null,
        compact = false,
        onOpen = { onOpen(s.id) },
        onLongClick = { act("Не закрепилось") { client.setPinned(s.id, pinnedAt == null) } },
        onKebabOpen = { act("Не получилось") { client.archive(s.id, archived = !s.inArchive) } },
        onNewChatIn = if (onNewChatIn != null && machine != null && path != null) ({ onNewChatIn(machine, path) }) else null,
    )
}
