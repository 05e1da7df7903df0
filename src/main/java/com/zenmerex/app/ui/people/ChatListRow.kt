/*
 * Draws one row of a chat list and wires it to the client for chats shown outside the People list.
 * ChatListRow takes every status flag from its caller and keeps only two pieces of state of its
 * own: the long-press menu flag and the asynchronously loaded last-message preview. Its menu items
 * only close the menu and call back. PeopleChatListRow collects the client's own account, settings
 * and unread counts, and derives the mute state, peer, badge and draft store from them. It feeds
 * these into ChatListRow with typing, online and mention switched off, and launches mute and
 * delete in a scope tied to its composition.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.DragHandle
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.UnreadCounter
import com.zenmerex.app.notify.NotifyPolicy
import kotlinx.coroutines.launch
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.MessageTicks
import com.zenmerex.app.ui.chat.TickState
import com.zenmerex.app.ui.common.AppText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * One row of the people chat list: the chat's avatar with the peer's online dot, its name and
 * time, then what is typed, the draft or the last message, with the unread count, the mention
 * mark and the mute sign. A long press opens pin, mute and delete; a pinned row shows its drag
 * [handleModifier].
 */
@Composable
fun ChatListRow(
    client: HappierClient,
    info: SessionInfo,
    myId: String?,
    peerId: String?,
    name: String,
    statusTitle: String,
    draft: PeopleDrafts,
    isSelected: Boolean,
    unread: String?,
    muted: Boolean,
    isPeerTyping: Boolean,
    typingLine: String,
    peerOnline: Boolean,
    mentioned: Boolean,
    idle: Long,
    seenBy: (String) -> List<String>,
    onToggleMute: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    pinned: Boolean = false,
    handleModifier: Modifier? = null,
    onTogglePin: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // The menu flag is per row: a long press sets it, and dismissing or choosing any item clears
    // it.
    var menu by remember { mutableStateOf(false) }
    val faded = MaterialTheme.colorScheme.onSurfaceVariant
    // An empty draft counts as no draft, so it never hides the last message in the preview.
    val drafted = draft.get(info.id).takeIf { !it.isEmpty }?.line()
    // A non-empty result adds read ticks to the title row and gives the preview its last fallback
    // text.
    val seen = seenBy(info.id)
    // The last message comes from the cached tail of the chat; the preview stays empty until it is read.
    val last by produceState<String?>(null, info.id, info.lastActivityAt, myId) {
        // Any failure while reading the tail or building the preview leaves the value null. The
        // row then falls back to the read marker or an empty line instead of failing composition.
        value = runCatching { chatRows(client.tails, info)?.let { People.preview(it, myId) } }.getOrNull()
    }
    // The Box wraps both the row and its DropdownMenu, so the menu opens anchored to this row. The
    // caller's modifier sizes the whole Box, not only the row frame.
    Box(modifier) {
        ChatRowFrame(
            Modifier
                .background(if (isSelected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.background)
                .combinedClickable(onClick = onClick, onLongClick = { menu = true })
                .semantics { contentDescription = name },
            photo = {
                Box {
                    // The status dot below is drawn over the bottom-end corner of this 52dp
                    // avatar.
                    ChatAvatar(client, info, name, statusTitle, 52.dp)
                    // The dot is a 13dp circle in the background color, padded by 2dp and clipped
                    // again in green. This leaves a 9dp green dot (13 − 2·2) with a 2dp ring that
                    // separates it from the avatar.
                    if (peerOnline) Box(
                        Modifier.align(Alignment.BottomEnd).size(13.dp).clip(CircleShape)
                            .background(MaterialTheme.colorScheme.background).padding(2.dp).clip(CircleShape).background(RowColors.Green),
                    )
                }
            },
            titleRow = {
                AppText(name, Modifier.weight(1f), style = nameStyle, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (muted) Icon(Icons.Outlined.NotificationsOff, "Без звука", Modifier.size(16.dp), tint = faded)
                if (pinned) Icon(Icons.Outlined.PushPin, "Закреплён", Modifier.size(16.dp), tint = faded)
                if (seen.isNotEmpty()) MessageTicks(TickState.Read, faded, Modifier.padding(start = 6.dp))
                AppText(listTime(info.lastActivityAt, idle), Modifier.padding(start = 6.dp), color = faded, style = timeStyle, maxLines = 1)
            },
            preview = {
                val line = when {
                    // The cases are checked in priority order: typing, then draft, then last
                    // message, then read marker. For example, a chat with draft "hi" and a loaded
                    // last message shows "Черновик: hi" unless the peer is typing.
                    isPeerTyping -> typingLine
                    drafted != null -> "Черновик: $drafted"
                    // orEmpty() is needed because last is a delegated property, so the null check
                    // above does not smart-cast it.
                    last != null -> last.orEmpty()
                    // This case is reached only while the preview is still loading or has failed
                    // to load.
                    seen.isNotEmpty() -> "Прочитано"
                    else -> ""
                }
                AppText(
                    line, Modifier.weight(1f), style = previewStyle, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    color = if (isPeerTyping) MaterialTheme.colorScheme.primary else faded,
                )
                if (mentioned) AppText("@", Modifier.padding(start = 6.dp), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                if (unread != null) AppText(
                    unread,
                    Modifier.padding(start = 6.dp).clip(CircleShape)
                        .background(if (muted) faded else MaterialTheme.colorScheme.primary).padding(horizontal = 7.dp, vertical = 1.dp),
                    color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelMedium,
                )
                if (handleModifier != null) Icon(Icons.Outlined.DragHandle, null, handleModifier.padding(start = 6.dp).size(22.dp), tint = faded)
            },
        )
        // Every item clears the menu flag before running its callback, so the menu is already
        // closing while the action runs.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // The pin item appears only when a pin callback is given. PeopleChatListRow passes
            // none, so its menu offers only mute and delete.
            if (onTogglePin != null) DropdownMenuItem(
                text = { AppText(if (pinned) "Открепить" else "Закрепить") },
                leadingIcon = { Icon(Icons.Outlined.PushPin, null) },
                onClick = { menu = false; onTogglePin() },
            )
            // The label and icon show the action that a tap will perform, which is the opposite of
            // the current muted state.
            DropdownMenuItem(
                text = { AppText(if (muted) "Включить звук" else "Без звука") },
                leadingIcon = { Icon(if (muted) Icons.Outlined.NotificationsActive else Icons.Outlined.NotificationsOff, null) },
                onClick = { menu = false; onToggleMute() },
            )
            DropdownMenuItem(
                text = { AppText("Удалить чат", color = MaterialTheme.colorScheme.error) },
                leadingIcon = { Icon(Icons.Outlined.DeleteOutline, null, tint = MaterialTheme.colorScheme.error) },
                onClick = { menu = false; onDelete() },
            )
        }
    }
}

/**
 * A chat-list row for a chat outside the People list (the assistants list): its name is [title];
 * mute and delete go to the server and their failures to [onError].
 */
@Composable
fun PeopleChatListRow(
    client: HappierClient,
    info: SessionInfo,
    title: String,
    prefs: AppPrefs,
    selected: Boolean,
    onError: (String) -> Unit,
    onClick: () -> Unit,
) {
    // Mute and delete run in this scope, so leaving composition cancels any that are still
    // pending.
    val scope = rememberCoroutineScope()
    val me by client.me.collectAsState()
    val settings by client.accountSettings.collectAsState()
    // Each collected flow recomposes the row when it changes, which updates the badge and the mute
    // state.
    val counts by client.unreadCounter.counts.collectAsState()
    // The mute state is recomputed from account settings on each recomposition. The toggle hands
    // this current value to setChatMuted.
    val muted = NotifyPolicy.of(settings).muted(info.id)
    // When no peer is found, the status title below falls back to the chat id.
    val peer = People.peerOf(info, me?.id)
    // The row is fixed to no typing, no online dot, no mention and an empty seen list, and it uses
    // the start of today as idle. It also keeps the defaults of no pin and no drag handle.
    ChatListRow(
        client = client, info = info, myId = me?.id, peerId = peer?.id, name = title, statusTitle = peer?.id ?: info.id,
        draft = PeopleDrafts.of(prefs, client), isSelected = selected,
        unread = UnreadCounter.badge(UnreadCounter.unread(info, counts), counts[info.id]), muted = muted,
        isPeerTyping = false, typingLine = "", peerOnline = false, mentioned = false, idle = startOfToday(),
        seenBy = { emptyList() },
        onToggleMute = { scope.launch { setChatMuted(client, info, muted, onError) } },
        onDelete = { scope.launch { deletePeopleChat(client, info, onError) } },
        onClick = onClick,
    )
}
