package com.zenmerex.app.ui.people

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.model.PendingMessageContent
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.ui.chat.BubbleAttachment
import com.zenmerex.app.ui.chat.BubbleFile
import com.zenmerex.app.ui.chat.BubblePhotos
import com.zenmerex.app.ui.chat.BubbleRound
import com.zenmerex.app.ui.chat.BubbleVideo
import com.zenmerex.app.ui.chat.BubbleVoice
import com.zenmerex.app.ui.chat.ChatBottomFollow
import com.zenmerex.app.ui.chat.DayPill
import com.zenmerex.app.ui.chat.DragSelect
import com.zenmerex.app.ui.chat.LocalFoundWords

/*
One row of the people chat feed: a day pill, the unread bar, a service line, a bubble still
waiting in the outbox, or a received message.
*/
class PeopleChatItemContent(
    private val items: List<PeopleFeed.Item>,
    private val outgoingList: List<PeopleOutbox.Outgoing>,
    private val outbox: PeopleOutbox,
    private val ui: PeopleChatUi,
    private val messages: List<People.Message>,
    private val feed: List<PeopleFeed.Item>,
    private val bottomFollow: ChatBottomFollow,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val listState: LazyListState,
    private val byId: Map<String, People.Message>,
    private val messageContents: SessionMessageContents,
    private val client: com.zenmerex.app.core.sync.HappierClient,
    private val sessionId: String,
    private val replyTo: androidx.compose.runtime.MutableState<com.zenmerex.app.core.model.ReplyRef?>,
    private val me: State<People.Member?>,
    private val names: State<Map<String, People.UserName>>,
    private val members: List<People.Member>,
    private val peerName: String,
    private val searchHitId: String?,
    private val foundWords: List<String>,
    private val today: State<java.util.Calendar>,
    private val prefs: com.zenmerex.app.AppPrefs?,
    private val privateAssistants: List<Triple<String, com.zenmerex.app.core.assistants.Assistants.Assistant, com.zenmerex.app.core.assistants.TeamProfiles.Profile>>,
    private val assistantSettings: androidx.compose.runtime.MutableState<com.zenmerex.app.core.assistants.Assistants.Assistant?>,
    private val assistantRights: androidx.compose.runtime.MutableState<com.zenmerex.app.core.assistants.Assistants.Assistant?>,
    private val going: State<Map<String, PeopleOutbox.Progress>>,
    private val videoNotes: State<Map<String, String>>,
    private val gone: com.zenmerex.app.core.people.MessageChanges.Gone,
    private val field: androidx.compose.ui.focus.FocusRequester,
    private val dragSelect: DragSelect,
    private val forged: Set<String>,
    private val reactions: Map<String, List<People.Reaction>>,
    private val mediaUi: PeopleChatMediaUi,
    private val savedFiles: com.zenmerex.app.core.people.SavedFiles,
    private val picker: PeoplePicker,
    private val wholeGallery: Boolean,
    private val savedMap: State<Map<String, Long>>,
    private val saving: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    private val isGroup: Boolean,
    private val ownBots: Map<String, String>,
    private val mentionLinks: PeopleChatMentionLinks,
    private val readByFriend: Long,
    private val notForwarded: String,
    private val draft: androidx.compose.runtime.MutableState<String>,
    private val session: com.zenmerex.app.core.model.SessionInfo?,
    private val readUpTo: Map<String, Long>,
    private val memberIds: List<String>,
    private val reactionEmoji: com.zenmerex.app.ui.emoji.EmojiKeyboardState?,
    private val seen: Set<String?>,
    private val onOpenChat: ((String) -> Unit)?,
) {

    // Called once per list index, and the index must be within items or the lookup throws.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        when (item) {
            is PeopleFeed.Day -> DayPill(dayLabel(item.at, today.value))
            is PeopleFeed.Unread -> UnreadBar()
            is PeopleFeed.Service -> Column {
                ServiceLine(item.text)
                // Assistant cards appear under a service line only when prefs exist, and only for
                // teams whose id equals the line's key.
                if (prefs != null) {
                    val mine = privateAssistants.filter { (team, _, _) -> team == item.key }
                    mine.forEach { (_, assistant, profile) ->
                        val onSettings: () -> Unit = remember(assistantSettings, assistant) { { assistantSettings.value = assistant } }
                        val onRights: () -> Unit = remember(assistantRights, assistant) { { assistantRights.value = assistant } }
                        GroupAssistantChatCard(
                            assistant,
                            profile,
                            onSettings,
                            onRights,
                        )
                    }
                }
            }
            is PeopleFeed.Pending -> {
                // If the outbox no longer holds this local id, the row emits nothing rather than a
                // stale bubble.
                val row = outgoingList.find { it -> it.localId == item.localId } ?: return
                // Waits while an earlier bubble in the queue has failed but may still be retried.
                val above = outgoingList.takeWhile { it -> it.localId != row.localId }
                // A row that has failed itself shows its own failure. Only a healthy row waits,
                // and only behind an earlier failure that is not permanent and so may still be
                // retried.
                val paused = !row.failed && above.any { it -> it.failed && !it.permanent }
                // Progress is keyed by local id and is null while nothing of this row is
                // uploading, which also hides the progress action.
                val bar = going.value[row.localId]
                // Poster of the first draft that already has one.
                val poster = row.drafts.firstNotNullOfOrNull { poster -> videoNotes.value[poster.file.path] }
                // pendingLook decides the ticks, the warning and the calm flag from the row, its
                // progress and any poster.
                val look = pendingLook(row, bar, poster)
                // The corner label has a fixed precedence: waiting in the queue, then a user
                // pause, then upload progress, then the draft counter, and otherwise the send
                // time.
                val corner = when {
                    paused -> "ждёт"
                    row.paused -> "пауза"
                    // The total > 0 check keeps the percentage from dividing by zero. The multiply
                    // happens before the integer divide, so done 3 of total 4 gives 75 rather than
                    // 0.
                    bar != null && bar.total > 0 ->
                        "${100 * bar.done / bar.total}%" +
                            if (bar.files > 1) " · ${bar.index + 1} из ${bar.files}" else ""
                    // This counts the draft in flight, so 1 uploaded of 3 drafts reads "2 из 3".
                    // The size check keeps it from passing the draft count.
                    !row.failed && row.drafts.isNotEmpty() && row.uploaded.size < row.drafts.size ->
                        "${row.uploaded.size + 1} из ${row.drafts.size}"
                    else -> TIME.format(java.util.Date(row.at))
                }
                // Drafts are split three ways. Photos go first, non-photo videos become rounds or
                // videos, and everything else is a file, so each draft lands in exactly one group.
                val photos = row.drafts.filter { it -> isPhoto(it.mimeType, it.name) }
                val rounds = row.drafts.filter { it -> !isPhoto(it.mimeType, it.name) && MediaRefs.isVideo(it.name, it.mimeType) }
                val files = row.drafts.filter { it -> !isPhoto(it.mimeType, it.name) && it !in rounds }
                // Attachments keep this order: one photo group, each round or video, the voice
                // note, then drafted and forwarded files. A forwarded attachment with no known
                // size shows 0 bytes.
                val bubbleContent = listOfNotNull(
                    photos.takeUnless { it.isEmpty() }?.let { photo ->
                        BubbleAttachment.Photos(
                            BubblePhotos(
                                photo.size,
                                4,
                                3,
                                {},
                                content = remember(photo) { PeopleChatPhotoContent(photo) },
                            ),
                        )
                    },
                ) + rounds.map { round ->
                    if (MediaRefs.isRound(round.name)) BubbleAttachment.Round(BubbleRound(remember(round) { PeopleChatRoundContent(round) }))
                    else BubbleAttachment.Video(BubbleVideo(null, null, {}, content = remember(round) { PeopleChatVideoContent(round) }))
                } + listOfNotNull(row.voice?.let { voice -> BubbleAttachment.Voice(BubbleVoice(PlayItem("outgoing:${row.localId}", PlayKind.Voice, "voice.wav", durationMs = voice.durationMs, wave = voice.wave, play = remember { PeopleChatVoiceAction(null) })),) }) + (files.map { draft ->
                    BubbleFile(draft.name, draft.sizeBytes)
                } + (row.forward?.let { staged ->
                    staged.files.map { file -> BubbleFile(file.name, file.size) } +
                        staged.attachments.map { file -> BubbleFile(file.name, file.sizeBytes ?: 0L) }
                } ?: emptyList())).map { file -> BubbleAttachment.File(file) }
                // Outbox rows are always drawn as the user's own bubbles.
                PeopleBubble(
                    mine = true,
                    group = item.group,
                    markdown = row.text,
                    footer = corner,
                    ticks = look.ticks,
                    menuActions = unsentActions(
                        row,
                        remember(outbox, row) { PeopleChatOutboxAction(outbox, row) },
                        remember(ui, row) { PeopleChatUiAction(ui, row) },
                        paused,
                        bar?.let { remember(outbox, row) { PeopleChatProgressAction(outbox, row) } },
                        remember(outbox, row) { PeopleChatCancelAction(outbox, row) },
                    ),
                    modifier = Modifier.padding(top = if (item.group.top) 2.dp else 8.dp),
                    warning = look.warning,
                    calm = look.calm,
                    // Tap action for a bubble that gave up, is paused or failed.
                    failed = row.permanent.takeIf { yes -> yes }?.let { remember(ui, row) { PeopleChatPermanentAction(ui, row) } }
                        ?: row.paused.takeIf { yes -> yes }?.let { remember(outbox, row) { PeopleChatPausedAction(outbox, row) } }
                        ?: row.failed.takeIf { yes -> yes }?.let { remember(outbox, row) { PeopleChatFailedAction(outbox, row) } },
                    replyTo = shownRef(messages, gone, members, peerName, me, names, row.replyTo),
                    attachments = bubbleContent,
                    forwardedFrom = row.forwardedFrom,
                    onReply = remember(messages, feed, bottomFollow, coroutineScope, listState, ui) { PeopleChatScrollAction(messages, feed, bottomFollow, coroutineScope, listState, ui) },
                )
            }
            is PeopleFeed.Msg -> byId[item.id]?.let { message ->
                val payload = PendingMessageContent.people(messageContents, message, remember(client, sessionId) { PeopleChatSendAction(client, sessionId) })
                    ?: return@let
                // The literal revision "pending" marks a message that has not been confirmed yet.
                val pending = payload.revision == "pending"
                // A pending message still shows the files it was sent with.
                val files = if (pending) message.files else messageContents.peopleFiles(payload)
                // The reply action is rebuilt when the message, its contents or the member and
                // name state change.
                val onReply = remember(replyTo, coroutineScope, me, names, members, peerName, messageContents, message) {
                    PeopleChatReplyAction(message, messageContents, members, peerName, me, names, coroutineScope, replyTo, field)
                }
                // Highlighted, picked and search-hit rows get a tinted background.
                val tint = if (ui.highlight == message.id || ui.picked == message.id || searchHitId == message.id) {
                    // A 0.55 alpha keeps the tint behind the bubble rather than at full container
                    // colour.
                    MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f)
                } else {
                    Color.Transparent
                }
                // Animating the tint makes highlight changes fade rather than jump.
                val background = animateColorAsState(tint, label = "hl")
                val selecting = ui.selecting
                // The 40dp inset animates in while selection is active and back to 0 when it ends.
                val selectInset = animateDpAsState(if (selecting != null) 40.dp else 0.dp, label = "select")
                // Only the search-hit row receives the found words. Every other row gets null, so
                // matches are marked in just that bubble.
                CompositionLocalProvider(LocalFoundWords provides (if (searchHitId == message.id) foundWords else null)) {
                    PeopleChatMessageContent(
                        selecting,
                        onReply,
                        item,
                        background,
                        dragSelect,
                        message,
                        forged,
                        ui,
                        selectInset,
                        reactions,
                        files,
                        payload,
                        pending,
                        mediaUi,
                        savedFiles,
                        picker,
                        wholeGallery,
                        client,
                        messageContents,
                        messages,
                        me,
                        names,
                        members,
                        peerName,
                        savedMap,
                        saving,
                        sessionId,
                        isGroup,
                        ownBots,
                        mentionLinks,
                        readByFriend,
                        notForwarded,
                        draft,
                        replyTo,
                        coroutineScope,
                        session,
                        readUpTo,
                        memberIds,
                        reactionEmoji,
                        feed,
                        bottomFollow,
                        listState,
                        field,
                        gone,
                        seen,
                        onOpenChat,
                    )
                }
            }
        }
    }
}
