/*
 * Renders one message row of the people chat as a PeopleBubble, packaging every input the bubble
 * needs into a composable function object. The class takes message data, feed and list state,
 * shared UI callbacks and mutable draft and reply state, and derives the bubble arguments from
 * them: delivery tick, action menu, reply preview, attachments, reactions, read receipts,
 * forged-message and assistant-outage hints, and group author header. Each callback handed to the
 * bubble is built inside remember with its captured values as keys, so it is rebuilt only when one
 * of those keys changes. Messages whose id is in forged lose the menu edit entry and the assistant
 * link and show a warning hint instead.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.model.Reaction
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.Mentions
import com.zenmerex.app.core.people.MessageChanges
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.people.PeopleGroups
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.BubbleAttachment
import com.zenmerex.app.ui.chat.ChatBottomFollow
import com.zenmerex.app.ui.chat.MessageReactions
import com.zenmerex.app.ui.chat.ReactionPick
import com.zenmerex.app.ui.chat.ReactorsLine
import com.zenmerex.app.ui.chat.ReadersLine
import com.zenmerex.app.ui.chat.TickState
import com.zenmerex.app.ui.emoji.EmojiKeyboardState
import kotlinx.coroutines.CoroutineScope
import java.util.Date

/**
 * Implements a composable no-argument function type, so an instance can be passed wherever
 * composable content is expected; all inputs arrive through the constructor, and only the remember
 * blocks inside invoke keep values across recompositions.
 */
private class PeopleChatContentItemContent(
    private val message: People.Message,
    private val item: PeopleFeed.Item,
    private val isGroup: Boolean,
    private val content: MessageContent,
    private val members: List<People.Member>,
    private val readByFriend: Long,
    private val messageContents: SessionMessageContents,
    private val onReply: () -> Unit,
    private val preparing: Boolean,
    private val ui: PeopleChatUi,
    private val peerName: String,
    private val notForwarded: String,
    private val forged: Set<String>,
    private val draftState: MutableState<TextFieldValue>,
    private val replyToState: MutableState<ReplyRef?>,
    private val scope: CoroutineScope,
    private val client: HappierClient,
    private val sessionId: String,
    private val contentFiles: List<PeopleFiles.Ref>,
    private val orderedMedia: List<BubbleAttachment>,
    private val filmCards: List<BubbleAttachment>,
    private val reactionList: List<Reaction>,
    private val session: SessionInfo?,
    private val readUpTo: Map<String, Long>,
    private val memberIds: List<String>,
    private val reactionEmoji: EmojiKeyboardState,
    private val outageOf: Assistants.Assistant?,
    private val rowModifier: Modifier,
    private val messages: List<People.Message>,
    private val feed: List<PeopleFeed.Item>,
    private val bottomFollow: ChatBottomFollow,
    private val listState: LazyListState,
    private val meState: State<People.Profile?>,
    private val namesState: State<Map<String, String>>,
    private val field: FocusRequester,
    private val savedMapState: State<Map<String, String>>,
    private val saving: SnapshotStateList<PeopleSave>,
    private val gone: MessageChanges.Gone,
    private val seen: Set<String>,
    private val onOpenChat: ((String) -> Unit)?,
) : @Composable (() -> Unit) {
    // Recomputes every bubble argument on each recomposition, and must run inside composition
    // because it calls remember.
    @Composable
    override fun invoke() {
        // The group flag comes from casting item to PeopleFeed.Msg, so item must be that subtype
        // or the cast throws. The tick appears only on own messages: with seq 12 and readByFriend
        // 15 it is Read, with seq 16 it is Sent. In groups the text has member mentions linked,
        // and the footer is the edited label followed by message.at, read as epoch milliseconds
        // and formatted with TIME.
        PeopleBubble(
            mine = message.mine,
            group =
                (
                    item as
                        PeopleFeed.Msg
                ).group,
            text = if (isGroup) Mentions.linked(content.text, members) else content.text,
            footer = editedLabel(message.editedShown) + TIME.format(Date(message.at)),
            tick = if (message.mine) if (message.seq <= readByFriend) TickState.Read else TickState.Sent else null,
            actions =
                messageActions(
                    copyText = messageContents.copyText(message.id) ?: message.caption,
                    onReply = onReply,
                    onCopy =
                        if (preparing) {
                            // Copying is offered only once preparing is false; the same flag also
                            // suppresses the save action below.
                            null
                        } else {
                            // Copy text prefers the stored contents for this message id and falls
                            // back to the caption; the copy action is rebuilt only when ui, the
                            // contents, the peer name or the message change.
                            remember(ui, messageContents, peerName, message) {
                                CopyMessageAction(ui, message, messageContents, peerName)
                            }
                        },
                    onForward = remember(ui, message) { ReplyToMessageAction(ui, message) },
                    forwardInfo = if (message.id in forged) notForwarded else null,
                    onShowInfo = remember(ui, message) { ShowMessageInfoAction(ui, message) },
                    onEdit =
                        if (message.editable && message.id !in forged) {
                            // Editing is offered only for editable messages outside forged; the
                            // action receives the shared draft, reply-to and focus state together
                            // with the client and session id.
                            remember(forged, ui, draftState, replyToState, scope, client, sessionId, message) {
                                EditMessageAction(
                                    message,
                                    forged,
                                    ui,
                                    scope,
                                    draftState,
                                    replyToState,
                                    field,
                                    client,
                                    sessionId,
                                )
                            }
                        } else {
                            null
                        },
                ) +
                listOfNotNull(
                    (if (preparing) null else contentFiles.singleOrNull())?.let {
                        // singleOrNull yields a file only when the message has exactly one content
                        // file, so zero or several files, or preparing, leave listOfNotNull empty
                        // and no save entry is appended after the standard actions.
                        peopleChatContentSaveAction(
                            savedMapState,
                            saving,
                            ui,
                            it,
                            message.id,
                        )
                    },
                ),
            shown = peopleChatContentShownRef(messages, gone, members, peerName, meState, namesState, message.replyTo),
            attachments = orderedMedia + filmCards,
            reactions =
                MessageReactions(
                    reactionList,
                    ReactionPick(
                        reactionList.firstOrNull { it.mine }?.emoji,
                        if (!isGroup || !message.mine) {
                            // Read receipts are listed only for own messages in groups; one-to-one
                            // chats show the tick instead.
                            null
                        } else {
                            // readerIds combines the session's peer read cursors, readUpTo, the
                            // member ids and the current user's id against this message's seq, and
                            // an empty result drops the line entirely. The line carries the full
                            // reader count but names at most the first three, so five readers show
                            // a count of 5 with three names.
                            PeopleGroups
                                .readerIds(
                                    session?.peerReadCursors,
                                    readUpTo,
                                    memberIds,
                                    meState.value?.id,
                                    message.seq,
                                ).takeIf { it.isNotEmpty() }
                                ?.let { readers ->
                                    ReadersLine(
                                        readers.size,
                                        readers.take(3).map { id ->
                                            val name =
                                                members
                                                    .find { it.id == id }
                                                    ?.let { People.nameOf(it, namesState.value) } ?: "?"
                                            // Reader ids that match no member are shown with the
                                            // placeholder name "?".
                                            id to name
                                        },
                                    ) { ui.openReaders(message) }
                                }
                        },
                        reactionEmoji,
                        reactionList.takeIf { it.isNotEmpty() }?.let { reactions ->
                            ReactorsLine(reactions, peerName) { ui.openReactors(reactions) }
                        },
                    ) { emoji -> PeopleReactions.toggle(emoji, scope, client, sessionId, message) },
                    peerName,
                    isGroup,
                ) { key -> ui.markSeen(seen, key) },
            outageHint = if (message.id in forged) "⚠ Не подтверждено, что это написал" + (if (message.mine) "и вы" else "(а) " + peopleChatContentNameOf(members, peerName, meState, namesState, message)) else if (outageOf != null) "Почему — в чате с ассистентом" else null,
            outageFlag = message.id !in forged && outageOf != null,
            onOpenAssistant = outageOf?.takeIf { message.id !in forged }?.let { ref ->
                val open = onOpenChat
                // The forged warning above takes precedence over the outage hint, and outageFlag
                // is true only for non-forged messages during an outage. The assistant link exists
                // only when outageOf is set, the message is not forged and onOpenChat is provided;
                // a null callback leaves onOpenAssistant null.
                open?.let { remember(it, ref) { OpenAssistantAction(it, ref) } }
            },
            forwardedFrom = message.forwardedFrom,
            // Sender header only for others' messages that don't open a bubble group.
            author =
                if (isGroup && !message.mine && !item.group.top) {
                    // The sender name comes from peopleChatContentNameOf, and the member is looked
                    // up by fromId; a sender missing from members is passed as null.
                    groupAuthor(
                        message,
                        peopleChatContentNameOf(members, peerName, meState, namesState, message),
                        members.firstOrNull { it.id == message.fromId },
                    )
                } else {
                    null
                },
            modifier = rowModifier,
            onBubbleClick =
                remember(messages, feed, bottomFollow, scope, listState, ui) {
                    // The click handler captures the message list, feed, bottom-follow state and
                    // list state, and it is rebuilt whenever any of these keys, including the
                    // whole messages and feed lists, compare unequal.
                    ScrollToMessageFunction(messages, feed, bottomFollow, scope, listState, ui)
                },
            onEdit =
                remember(replyToState, scope, meState, namesState, members, peerName, messageContents, message) {
                    // This onEdit is a bubble parameter separate from the menu edit entry above
                    // and is created for every message, forged or not; it captures the reply-to
                    // state, the focus requester and the name sources used to label the message.
                    EditSubmitAction(message, messageContents, members, peerName, meState, namesState, scope, replyToState, field)
                },
        )
    }
}
