/*
 * Composable callable that renders one chat message with every handler it needs, built from values
 * captured when the feed row is created. Selection mode is signalled by choosing being non-null.
 * Clicks, long clicks and drags then move the shared PeopleChatUi state (selecting, menuFor,
 * editing, draft, pendingDelete) instead of replying. Media, file opening, link resolution and
 * reactions are delegated to the peopleChatContent helpers, which receive the same captured
 * session, client and read-state values. Deletion is the only step that runs asynchronously: it is
 * launched on the passed scope and touches the UI state again once it finishes.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.model.Reaction
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.MessageChanges
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.people.SavedFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatBottomFollow
import com.zenmerex.app.ui.chat.DragSelect
import com.zenmerex.app.ui.chat.SwipeToReply
import com.zenmerex.app.ui.chat.hoverReply
import com.zenmerex.app.ui.emoji.EmojiKeyboardState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One message row of the chat feed: the message bubble inside a swipe-to-reply wrapper. Swiping and
// hover-reply are off while messages are being selected.
internal class PeopleChatRow(
    private val choosing: Set<String>?,
    private val onReply: () -> Unit,
    private val item: PeopleFeed.Item,
    private val hlDelegate: State<Color>,
    private val dragSelect: DragSelect,
    private val m: People.Message,
    private val forged: Set<String>,
    private val ui: PeopleChatUi,
    private val indentDelegate: State<Dp>,
    private val reactions: Map<String, List<Reaction>>,
    private val contentFiles: List<PeopleFiles.Ref>,
    private val content: MessageContent,
    private val preparing: Boolean,
    private val mediaUi: PeopleChatMediaUi,
    private val savedFiles: SavedFiles,
    private val picker: PeoplePicker,
    private val wholeGallery: Boolean,
    private val client: HappierClient,
    private val messageContents: SessionMessageContents,
    private val messages: List<People.Message>,
    private val meDelegate: State<People.Profile>,
    private val namesDelegate: State<Map<String, String>>,
    private val members: List<People.Member>,
    private val peerName: String,
    private val savedMapDelegate: State<Map<String, String>>,
    private val saving: SnapshotStateList<PeopleSave>,
    private val sessionId: String,
    private val isGroup: Boolean,
    private val ownBots: Map<String, Assistants.Assistant>,
    private val mentionLinks: PeopleChatMentionLinks,
    private val readByFriend: Long,
    private val notForwarded: String,
    private val draftDelegate: MutableState<TextFieldValue>,
    private val replyToDelegate: MutableState<ReplyRef?>,
    private val scope: CoroutineScope,
    private val session: SessionInfo?,
    private val readUpTo: Map<String, Long>,
    private val memberIds: List<String>,
    private val reactionEmoji: EmojiKeyboardState,
    private val feed: List<PeopleFeed.Item>,
    private val bottomFollow: ChatBottomFollow,
    private val list: LazyListState,
    private val field: FocusRequester,
    private val gone: MessageChanges.Gone,
    private val seen: Set<String>,
    private val onOpenChat: (String) -> Unit,
) : @Composable () -> Unit {
    // The whole row is recomposed when any State read below changes: the highlight, the indent,
    // the profile or the UI state fields.
    @Composable
    override fun invoke() {
        // Reading the highlight here subscribes this row to it. It is applied after the top
        // padding, so the 2 or 8 dp gap above the row is never tinted.
        val hl = hlDelegate.value
        // Passing null as onReply while selecting turns swiping off. The item must be a
        // PeopleFeed.Msg because the cast throws otherwise. A row whose group.top is set gets 2 dp
        // above it instead of 8 dp, drawing grouped messages closer together.
        SwipeToReply(
            onReply = onReply.takeIf { choosing == null },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(top = if ((item as PeopleFeed.Msg).group.top) 2.dp else 8.dp)
                        .background(hl)
                        .then(
                            if (choosing == null) Modifier.hoverReply(onReply)
                            else Modifier
                        ),
            ) {
                // Choosing.orEmpty() means no message counts as selected outside selection mode.
                // The group flags let the bubble round only the outer corners of a run of grouped
                // messages.
                MessageBubble(
                    m = m,
                    drag = dragSelect,
                    selected = m.id in choosing.orEmpty(),
                    groupedTop = item.group.top,
                    groupedBottom = item.group.bottom,
                    onClick = {
                        if (choosing != null) {
                        // In selection mode, a tap extends the drag selection to this message.
                        // Messages in forged ignore the tap.
                        if (m.id !in forged) {
                            // Forged messages skip this step, so they never join a selection this
                            // way.
                            dragSelect.dragTo(m)
                        }
                    } else if (m.id !in forged) {
                            // Outside selection mode, a tap opens the message menu by recording
                            // this message's id. Forged messages get no menu.
                            ui.menuFor = m.id
                        }
                    },
                    onLongClick = {
                        if (choosing == null) {
                        // A long press starts selection mode with only this message. While already
                        // selecting it does nothing, so it cannot reset an existing selection.
                        ui.selecting = setOf(m.id)
                    }
                    },
                    onLongClickLabel = peopleToggleSelection,
                    onDrag = { x, y -> dragSelect.drag(m, x, y) },
                    onDragEnd = { choosing.orEmpty().size },
                    indent = indentDelegate.value,
                    reactions = { reactions[m.id] },
                    files = contentFiles,
                    attached = content.attached,
                    called = m.called,
                    inlineVideo =
                        peopleChatContentInline(
                            preparing,
                            mediaUi,
                            savedFiles,
                            picker,
                            client,
                            messageContents,
                            messages,
                            sessionId,
                            m.id,
                            wholeGallery,
                        ),
                    onOpenFile =
                        peopleChatContentOpenFile(
                            preparing,
                            client,
                            messageContents,
                            messages,
                            meDelegate,
                            namesDelegate,
                            members,
                            peerName,
                            savedMapDelegate,
                            saving,
                            sessionId,
                            isGroup,
                            mediaUi.stopAll,
                        ),
                    onWriteText = {
                        ui.editing = m
                        ui.draft = m.content.text.orEmpty()
                    },
                    me = meDelegate.value,
                    pending = ui.pendingDelete?.id == m.id,
                    onConfirmDelete = {
                        ui.pendingDelete = null
                    scope.launch {
                            // The pending prompt is cleared before launching, so the confirmation
                            // closes at once. The machine id and directory are null when there is
                            // no session info.
                            People.deleteEverywhere(
                            m,
                            session?.metadata?.machineId,
                            session?.directory,
                            readUpTo,
                            memberIds,
                        )
                            // The selection is cleared only after deleteEverywhere returns, so it
                            // stays visible while the deletion is still running.
                            ui.selecting = null
                        }
                    },
                    onDismissDelete = { ui.pendingDelete = null },
                    uis = ui,
                    sessions = client.sessions,
                    stopAll = mediaUi.stopAll,
                    lastAll = WholeChatOverlayRow.messages,
                    onBusyChange = {},
                    resolvePath =
                        peopleChatContentResolve(
                            client,
                            sessionId,
                            ownBots,
                            item,
                            mentionLinks,
                            readByFriend,
                            onReply,
                            notForwarded,
                            draftDelegate,
                            replyToDelegate,
                            scope,
                            preparing,
                            ui.saving,
                            savedFiles,
                            onOpenChat,
                        ),
                    reactionEmoji = reactionEmoji,
                    onReact =
                        peopleChatContentReact(
                            bottomFollow,
                            list,
                            feed,
                            field,
                            gone,
                            forged,
                            notForwarded,
                            ui,
                            session,
                            readUpTo,
                            memberIds,
                            scope,
                        ),
                    onRemoveReaction =
                        peopleChatContentRemoveReaction(
                            scope,
                            session,
                            readUpTo,
                            memberIds,
                        ),
                    seen = m.id in seen,
                )
            }
        }
}
