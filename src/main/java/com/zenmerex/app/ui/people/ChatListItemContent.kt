package com.zenmerex.app.ui.people

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.UnreadCounter
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.ui.common.ReorderState
import com.zenmerex.app.ui.common.reorderHandle
import com.zenmerex.app.ui.common.reorderItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Item content of the chat list: one [ChatListRow] per session, with a reorder
 * handle and a reorderable item modifier for pinned chats.
 */
internal class ChatListItemContent(
    private val items: List<SessionInfo>,
    private val pinnedIds: List<String>,
    private val orderedPins: List<String>,
    private val reorder: ReorderState<String>,
    private val onOpenChat: (SessionInfo) -> Unit,
    private val meDelegate: State<People.Profile?>,
    private val namesDelegate: State<Map<String, String>>,
    private val scope: CoroutineScope,
    private val client: HappierClient,
    private val notifyPolicy: NotifyPolicy,
    private val typingNow: Long,
    private val prefs: AppPrefs,
    private val current: String,
    private val typingDelegate: State<Map<String, Long>>,
    private val unreadCountsDelegate: State<Map<String, Int>>,
    private val typersDelegate: State<Map<String, Map<String, Long>>>,
    private val onlineIdsDelegate: State<Set<String>>,
    private val mentionChatsDelegate: State<Set<String>>,
    private val todayDelegate: State<Long>,
    private val seenByRows: SnapshotStateMap<String, List<String>>,
    private val errorDelegate: MutableState<String?>,
    private val deletingDelegate: MutableState<SessionInfo?>,
    private val settingsDelegate: State<JsonObject?>,
    private val busyDelegate: MutableState<Boolean>,
    private val roundDelegate: MutableIntState,
    private val pinResetDelegate: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items; an out-of-range index throws.
        val info: SessionInfo = items[index]
        val pinned: Boolean = pinnedIds.contains(info.id)
        // indexOf gives -1 when the id is missing from orderedPins.
        val pinPosition = orderedPins.indexOf(info.id)
        // Only pinned rows get a drag handle; other rows pass null.
        val handleMod: Modifier? = if (pinned) {
            Modifier.reorderHandle(reorder, info.id,
                onClick = remember(onOpenChat, info) { pinHandleAction(onOpenChat, info) })
                .semantics(properties = remember(info, pinPosition, orderedPins, meDelegate, namesDelegate, scope, client) {
                    // Rebuilt whenever the position or pin order changes, so the semantics follow
                    // the current order.
                    pinHandleSemantics(info, pinPosition, orderedPins, meDelegate, namesDelegate, scope, client, errorDelegate, pinResetDelegate)
                })
        } else {
            null
        }
        val peer: People.Member? = People.peerOf(info, meDelegate.value?.id)
        val isMuted: Boolean = notifyPolicy.muted(info.id)
        // A chat with no typing entry counts as 0, which never exceeds a non-negative typingNow;
        // otherwise typing lasts until the stored time passes typingNow.
        val isPeerTyping: Boolean = ((typingDelegate.value[info.id] ?: 0L) > typingNow)
        // A typing peer counts as online even when absent from the online set, and statusTitle
        // falls back to the chat id when there is no peer.
        ChatListRow(client = client, info = info, myId = meDelegate.value?.id, peerId = peer?.id,
            name = People.chatName(info, meDelegate.value?.id, namesDelegate.value),
            statusTitle = peer?.id ?: info.id, draft = PeopleDrafts.of(prefs, client),
            isSelected = (info.id == current),
            unread = UnreadCounter.badge(UnreadCounter.unread(info, unreadCountsDelegate.value), unreadCountsDelegate.value[info.id]), muted = isMuted,
            isPeerTyping = isPeerTyping,
            typingLine = if (isPeerTyping && People.isGroup(info)) {
                // Only group chats list who is typing; other chats use the fixed label.
                typingLine(typerNames(typersDelegate.value[info.id], typingNow, remember(namesDelegate, info) { typingNamesProvider(info, namesDelegate) }))
            } else {
                "печатает…"
            },
            peerOnline = (isPeerTyping || onlineIdsDelegate.value.contains(peer?.id)),
            mentioned = mentionChatsDelegate.value.contains(info.id), idle = todayDelegate.value,
            seenBy = remember { seenByRowsProvider(seenByRows) },
            onToggleMute = remember(scope, client, info, isMuted) { muteAction(scope, client, info, isMuted, errorDelegate) },
            onDelete = remember(info) { deleteAction(info, deletingDelegate) },
            modifier = if (pinned) { Modifier.reorderItem(reorder, info.id) } else {
                // Unpinned rows take part in no reordering.
                Modifier
            },
            pinned = pinned,
            handleModifier = handleMod,
            onTogglePin = if (People.isSaved(info, settingsDelegate.value)) {
                // Saved chats pass no pin callback, so they cannot be pinned or unpinned from this
                // row.
                null
            } else {
                // pinned is a remember key so the callback is rebuilt when the pin state flips and
                // never acts on the old value.
                remember(scope, info, client, pinned) {
                    saveAction(info, client, pinned, scope, busyDelegate, errorDelegate, roundDelegate)
                }
            },
            onClick = remember(onOpenChat, info) { openChatAction(onOpenChat, info) })
    }

}
