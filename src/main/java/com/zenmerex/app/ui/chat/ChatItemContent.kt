/*
 * Renders one chat timeline row by choosing the composable for the row's ChatItem subtype and
 * building the callbacks that composable receives. ChatItemContent holds every input as a
 * constructor value, and invoke() switches on the row kind. Most callbacks come from helper
 * factories wrapped in remember, keyed on the values they capture, so recomposition reuses one
 * callback object until a key changes. Each action is gated by the row's state, seq, streaming
 * flag and screen flags such as forgetsHere and assistantChat, and is passed as null when its gate
 * fails. Mutable holders like forwarding, forgetting, highlightKey and workspaceOpen are shared by
 * reference with the helpers, so what the helpers write is visible to whoever passed them in.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.MessageButton
import com.zenmerex.app.core.model.MessageSenders
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.Reaction
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.emoji.EmojiKeyboardState
import com.zenmerex.app.ui.files.GeneratedImages
import com.zenmerex.app.ui.files.RemoteFiles
import com.zenmerex.app.ui.games.GameCardItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** Render dispatch for one timeline row. The body stays one flat `when` over the row kinds:
 *  adding a row kind is one new branch, with no registry to edit. The values the branches
 *  need arrive as plain constructor params. */
private class ChatItemContent(
    private val item: ChatItem,
    private val messageContents: SessionMessageContents?,
    private val onOpenSession: (String) -> Unit,
    private val forgetsHere: Boolean,
    private val sessionId: State<String?>,
    private val client: HappierClient,
    private val items: List<ChatItem>,
    private val forgetting: MutableState<ChatForget.Ask?>,
    private val session: SessionInfo?,
    private val forgetAuthor: String?,
    private val onReply: () -> Unit,
    private val onReact: () -> Unit,
    private val onAsk: (String) -> Unit,
    private val forwarding: MutableState<ForwardRef?>,
    private val controller: ChatController,
    private val sourceTitle: String,
    private val onSelect: () -> Unit,
    private val group: BubbleGroup,
    private val content: MessageContent?,
    private val mediaFiles: RemoteFiles?,
    private val assistantChat: Boolean,
    private val latestReversed: State<List<ChatItem>>,
    private val scope: CoroutineScope,
    private val bottomFollow: ChatBottomFollow,
    private val userScrolled: MutableState<Boolean>,
    private val latestHead: State<Int>,
    private val listState: LazyListState,
    private val highlightKey: MutableState<String?>,
    private val openChatById: (String) -> Unit,
    private val sessions: State<Map<String, SessionInfo>>,
    private val accountSettings: State<JsonObject?>,
    private val machines: State<Map<String, MachineInfo>>,
    private val memoryTraceShown: Boolean,
    private val memoryTrace: MemoryTraces.Settings,
    private val memoryVotes: Map<String, MemoryTraces.Vote>,
    private val openMemory: () -> Unit,
    private val phoneResults: Map<String, PhoneActions.Result>,
    private val reactionsByRow: Map<String, List<Reaction>>,
    private val reactionEmoji: EmojiKeyboardState,
    private val agentName: String,
    private val lastKeyOfRow: Map<String, String>,
    private val shownRows: Map<String, RawMessage>,
    private val ui: ChatScreenUi,
    private val seenKeys: MutableSet<String>,
    private val appearReady: MutableState<Boolean>,
    private val prefs: AppPrefs,
    private val snackbar: SnackbarHostState,
    private val workspaceOpen: MutableState<Boolean>,
    private val activeOptionsKey: String?,
    private val displayChat: ChatRef,
    private val host: ChatScreenHost?,
    private val buttonsByRow: Map<String, List<MessageButton>>,
    private val speakingNow: Speaker.State,
    private val scheduleOpen: MutableState<Boolean>,
    private val scheduledHere: State<List<ScheduledItem>?>,
    private val accountsState: State<ConnectedAccounts.State>,
    private val genImages: State<List<HappierClient.FsEntry>>,
) {

    // The operator form lets a built instance be called like a composable function, as
    // ChatItemContent(...)(). Nothing is cached on the instance itself; all caching happens
    // through remember inside the call.
    @Composable
    operator fun invoke() {
        // Binding the property to a local of the same name gives every branch a smart-cast view of
        // its subtype. TurnMark renders nothing, so that row kind takes up no visible space.
        when (val item = item) {
        is ChatItem.NoteGroup -> {
            // The keys are the State holders themselves, not their current values. The label
            // helper is rebuilt only when a different holder is passed, not when a session or the
            // settings change inside the same holder.
            val sessionLabel = remember(sessionId, sessions, accountSettings) { sessionLabeler(sessionId, sessions, accountSettings) }
            // The handler is cached across recompositions and rebuilt when the session, the
            // machines holder or the open callback changes.
            val machineHandler = remember(session, machines, onOpenSession) { machineNoteHandler(session, machines, ui, onOpenSession) }
            // The plain Note branch below calls noteShown and noteAction on each recomposition
            // without remember, unlike this grouped variant.
            NoteGroupView(item, sessionLabel, machineHandler)
        }
        is ChatItem.Note -> NoteView(
            noteShown(sessionId, sessions, accountSettings, item),
            noteAction(session, machines, ui, onOpenSession, item),
        )
        is ChatItem.SubAgent -> if (item.intent == "chat") {
            // The value is null either when the row has no child session id or when that id is
            // missing from the current sessions map. Either case leaves the card without connector
            // text.
            val info = item.childSessionId?.let { sessions.value[it] }
            // onOpen depends only on the child id, so a card whose child session has not loaded
            // into the map can still be opened. The connector name is computed only once info has
            // been found.
            SpawnedChatCard(
                item = item,
                child = info,
                onOpen = item.childSessionId?.let { id -> remember(onOpenSession, id) { openChildAction(onOpenSession, id) } },
                connector = info?.let { chatAccountName(accountsState.value, it) },
            )
        } else SubAgentCard(item, item.runId?.let { id -> remember(controller, id) { openRunAction(controller, id) } })
        is ChatItem.User -> {
            // A non-null from marks a message relayed from another session, which renders as
            // PeerBubble. A null from marks the user's own message, which renders as UserBubble.
            val from = item.from
            if (from != null) {
                // The sender may be absent from the map. In that case the bubble gets no avatar
                // and no session opener, but its label still comes from MessageSenders.label with
                // the whole map.
                val sender = sessions.value[from.sessionId]
                // The avatar is looked up only when Assistants.isAssistant accepts the sender, so
                // peers that are not assistants get a null avatarUrl.
                PeerBubble(
                    item, MessageSenders.label(from, sessions.value, accountSettings.value), copyText = messageContents?.copyText(item.key),
                    avatarUrl = sender?.takeIf { Assistants.isAssistant(it) }?.let { Assistants.avatarOf(accountSettings.value, it) },
                    onOpenSession = if (sender != null) remember(onOpenSession, from) { sessionOpener(onOpenSession, from) } else null,
                    reactions = reactionsOf(reactionsByRow, reactionEmoji, agentName, lastKeyOfRow, shownRows, ui, controller, seenKeys, appearReady, item),
                    onReply = onReply, onAsk = onAsk, onForward = remember(forwarding, messageContents, controller, sourceTitle, item) { forwardAction(item, messageContents, sourceTitle, controller, forwarding) },
                    onSelect = onSelect, group = group, content = content, loadMedia = remember(messageContents, client, mediaFiles) { mediaLoader(messageContents, client, mediaFiles) },
                    onForget = if (forgetsHere) remember(sessionId, client, items, forgetting, session, forgetAuthor, item) {
                        // For peer bubbles, forgetting depends only on forgetsHere, not on seq.
                        // The everywhere variant below additionally requires a seq.
                        forgetAction(item, items, forgetAuthor, sessionId, client, session, forgetting)
                    } else null,
                    onForgetEverywhere = if (forgetsHere && item.seq != null) remember(forgetting, items, session, forgetAuthor, item) {
                        // Unlike forgetAction, this factory receives neither the client nor the
                        // sessionId holder.
                        forgetSentAction(item, items, forgetAuthor, session, forgetting)
                    } else null)
            } else {
                // Retry and discard share one gate: a localId plus a state of failed, waiting or
                // paused. Cancel instead needs uploading. For example, a row with localId set and
                // state "paused" gets retry and discard but no cancel. A null state marks a
                // settled message, which alone gets flip, edit and forget. Mark-read is withheld
                // in assistant chats, and reveal needs a codex session and a seq.
                UserBubble(item, onRetry = item.localId?.takeIf { item.state == "failed" || item.state == "waiting" || item.state == "paused" }
                        ?.let { id -> remember(controller, id) { retryAction(controller, id) } },
                        onDiscard = item.localId?.takeIf { item.state == "failed" || item.state == "waiting" || item.state == "paused" }
                                ?.let { id -> remember(controller, id) { discardAction(controller, id) } },
                        onCancel = item.localId?.takeIf { item.state == "uploading" }
                                ?.let { id -> remember(controller, id) { cancelUploadAction(controller, id) } },
                        onFlip = if (item.state == null) remember(controller, item) { removeAction(controller, item) } else null,
                        onMarkRead = if (assistantChat) null else item.seq?.let { s ->
                            remember(controller, s, prefs, item, onOpenSession) { markReadAction(controller, s, prefs, item, onOpenSession) }
                        },
                        onReveal = if (session?.agent == AgentKind.codex) item.seq?.let { seq ->
                            remember(seq) { revealAction(ui, seq) }
                        } else null,
                        onForget = if (forgetsHere && item.state == null) remember(sessionId, client, items, forgetting, session, forgetAuthor, item) {
                            // Own messages use the unsent-forget factory here, while peer and
                            // agent rows use forgetAction. Both are offered only when the state is
                            // null.
                            forgetUnsentAction(item, items, forgetAuthor, sessionId, client, session, forgetting)
                        } else null,
                        onForgetEverywhere = if (forgetsHere && item.state == null && item.seq != null) remember(forgetting, items, session, forgetAuthor, item) {
                            // A seq is required on top of forgetsHere and a null state. A local
                            // message that has not been numbered yet can therefore be forgotten
                            // here but not everywhere.
                            forgetSentAction(item, items, forgetAuthor, session, forgetting)
                        } else null,
                        onQuickReply = remember(controller, item) { quickAction(controller, item) },
                        onReply = onReply,
                        onJumpToReply = remember(latestReversed, scope, bottomFollow, userScrolled, latestHead, listState, highlightKey, controller) {
                            // The jump callback is handed the list state, the follow controller,
                            // the scroll flag and the highlight holder together. Any scrolling and
                            // highlighting it does goes through those shared objects.
                            scrollFollower(scope, latestReversed, controller, bottomFollow, listState, userScrolled, latestHead, highlightKey)
                        },
                        onOpenChat = remember(client, scope, openChatById, onOpenSession) { openChatHandler(client, scope, openChatById, onOpenSession, snackbar) },
                        onSelect = onSelect, onAsk = onAsk, group = group, content = content,
                        loadMedia = remember(messageContents, client, mediaFiles) { mediaLoader(messageContents, client, mediaFiles) },
                        copyText = messageContents?.copyText(item.key),
                        onEdit = if (item.state == null) remember(forwarding, messageContents, controller, sourceTitle, item) {
                            // Editing is offered only for settled messages. It reuses the same
                            // inputs as forwarding: forwarding holder, contents, source title and
                            // controller.
                            editAction(item, messageContents, forwarding, sourceTitle, controller)
                        } else null,
                        reactions = reactionsOf(reactionsByRow, reactionEmoji, agentName, lastKeyOfRow, shownRows, ui, controller, seenKeys, appearReady, item))
            }
        }
        is ChatItem.Plan -> PlanCard(item)
        is ChatItem.ToolGroup -> ToolGroupCard(item)
        is ChatItem.AgentText -> item.rejection?.let { reason -> RejectedAnswerView(item, reason) } ?: Column(
            horizontalAlignment = Alignment.Start,
        ) {
            // No recipient label when the bubble's group is marked top.
            val addressedTo = item.to?.takeIf { !group.top }
            // The recipient slot is null when the message has no addressee or when its group is
            // marked top. Otherwise it is a RowScope lambda that reads sessions and settings at
            // the moment it is composed.
            val recipient: (@Composable RowScope.() -> Unit)? = addressedTo?.let { to ->
                { recipientLabel(to, sessions.value, accountSettings.value, onOpenSession) }
            }
            // Only the row whose key equals activeOptionsKey shows its options as open. When
            // activeOptionsKey is null, every row is closed.
            val open = item.key == activeOptionsKey
            // Speaking needs a speaker state, a finished stream and non-blank text. Opening a
            // thread needs a non-assistant chat, a finished stream and a seq. A streaming answer
            // therefore gets neither action.
            AgentMarkdown(
                item, open = open,
                onToggleOptions = remember(controller) { optionsToggle(controller) },
                onDismissOptions = remember(controller) { optionsDismiss(controller) },
                onReact = onReact, reactions = reactionsOf(reactionsByRow, reactionEmoji, agentName, lastKeyOfRow, shownRows, ui, controller, seenKeys, appearReady, item),
                onReply = remember(item, messageContents, forwarding, sourceTitle, controller) { replyAction(item, messageContents, forwarding, sourceTitle, controller) },
                onSelect = onSelect, onSpeak = if (controller.speakerState != null && !item.streaming && item.text.isNotBlank())
                    remember(displayChat, messageContents, client, host, controller, item) { speakAction(item, displayChat, host, controller, messageContents, client) } else null,
                onOpenThread = if (!assistantChat && !item.streaming) item.seq?.let { seq -> remember(controller, onOpenSession, seq) { openThreadAction(controller, onOpenSession, seq) } } else null,
                onAsk = onAsk, group = group, content = content,
                loadMedia = remember(messageContents, client, mediaFiles) { mediaLoader(messageContents, client, mediaFiles) }, to = recipient,
                onForget = if (forgetsHere && item.seq != null) remember(sessionId, client, items, forgetting, session, forgetAuthor, item) {
                    // Unlike the peer branch, agent text needs a seq before it can be forgotten
                    // here.
                    forgetAction(item, items, forgetAuthor, sessionId, client, session, forgetting)
                } else null,
                onForgetEverywhere = if (forgetsHere && item.seq != null && !item.streaming) remember(forgetting, items, session, forgetAuthor, item) {
                    // Forgetting everywhere also waits until streaming has stopped, so a partial
                    // answer cannot be forgotten everywhere.
                    forgetSentAction(item, items, forgetAuthor, session, forgetting)
                } else null)
            // The message's buttons, rendered below its bubble.
            buttonsOf(lastKeyOfRow, buttonsByRow, item)?.let { options ->
                val scheduled = scheduledHere.value
                // The row appears only when buttonsOf returns a list. nowMs is read anew on each
                // recomposition rather than remembered. speaking is true only while the speaker is
                // Busy on this row's key, so any other Busy key or a non-Busy state leaves it
                // false.
                MessageButtonsRow(
                    options = options,
                    scheduled = scheduled, nowMs = System.currentTimeMillis(),
                    speaking = (speakingNow as? Speaker.State.Busy)?.key == item.key,
                    onSpeakerLongPress = remember(controller) { speakerSelect(controller) },
                    onClose = remember(scheduleOpen) { scheduleClose(scheduleOpen) },
                    onSpeak = if (controller.speakerState != null && !item.streaming && item.text.isNotBlank())
                        remember(displayChat, messageContents, client, host, controller, item) { speakAction(item, displayChat, host, controller, messageContents, client) } else null,
                    onStopSpeaking = remember(controller) { speakerStop(controller) })
            }
        }
        is ChatItem.Reasoning -> ReasoningView(item)
        is ChatItem.Tool -> ToolCard(item)
        is ChatItem.MemoryTrace -> when (val trace = item.trace) {
            is MemoryTraces.Recall -> RecallPlate(
                item, trace, view = memoryTraceShown, detail = memoryTrace.view,
                votes = memoryVotes,
                onOpenMemory = openMemory,
                onError = remember(client, trace) { recallAction(client, trace) },
            )
            is MemoryTraces.Check -> CheckPlate(item, trace)
            is MemoryTraces.Context -> MemoryTraceCard(item, trace, loaded = memoryTrace.view, onLoad = openMemory)
        }
        is ChatItem.Receipt -> ReceiptCard(item, onOpenMemory = openMemory)
        is ChatItem.GameCard -> GameCardItem(client, item.gameId, item.invite)
        is ChatItem.PhoneAction -> PhoneActionItem(
            item.request,
            sessionId.value,
            isChat = assistantChat && (session == null || !People.isChat(session)),
            results = phoneResults,
        )
        is ChatItem.TurnSummary -> Column(
            horizontalAlignment = Alignment.Start,
        ) {
            // Images generated during the turn (up to a minute after its end) show inline.
            item.startAt?.let { start ->
                item.endAt?.let { end ->
                    GeneratedImages(genTargets(genImages, session, sessionId, start, end + 60_000L))
                }
            }
            // The chip renders whether or not the image strip above ran. The strip needs both
            // startAt and endAt; with startAt 5_000 and endAt 20_000, genTargets receives 5_000
            // and 80_000 as its bounds.
            TurnSummaryChip(item, onToggleWorkspace = remember(workspaceOpen) { workspaceToggle(workspaceOpen) })
        }
        is ChatItem.TurnMark -> Unit
        }
    }
}
