/*
 * Draws one chat row. Its class stores every value the row needs and, when called, lays out a
 * full-width box that takes part in drag selection. Inside that box the row is indented and its
 * card is drawn by ChatRowDetail. When the row is pickable, a tinted overlay with a selection mark
 * is drawn on top. Of the constructor values, only dragSelect, indent, searchKey, foundWords,
 * pickable, choosing and selecting are used here. All the other values go unchanged to
 * ChatRowDetail, so a new card input has to be added to both the constructor and that call.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.MessageButton
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.Reaction
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.app.core.search.SearchWords
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.emoji.EmojiKeyboardState

import kotlinx.serialization.json.JsonObject

/** Главный контур ряда: выделение, карточка и режимы выбора поверх них. */
private class ChatRowContent(
    private val dragSelect: DragSelect,
    private val item: ChatItem,
    private val pickable: Boolean,
    private val choosing: Set<String>?,
    private val selecting: MutableState<Set<String>>,
    private val indent: State<Dp>,
    private val foundWords: List<SearchWords.Term>?,
    private val searchKey: String,
    private val messageContents: SessionMessageContents,
    private val onOpenSession: (String) -> Unit,
    private val forgetsHere: Boolean,
    private val sessionId: State<String>,
    private val client: HappierClient,
    private val items: List<ChatItem>,
    private val forgetting: MutableState<ChatForget.Ask?>,
    private val session: SessionInfo?,
    private val forgetAuthor: String,
    private val onReply: () -> Unit,
    private val onAsk: (String) -> Unit,
    private val forwarding: MutableState<ForwardRef?>,
    private val controller: ChatController,
    private val sourceTitle: String,
    private val onSelect: () -> Unit,
    private val group: BubbleGroup,
    private val content: com.zenmerex.app.core.contracts.MessageContent,
    private val mediaFiles: com.zenmerex.app.ui.files.RemoteFiles,
    private val assistantChat: Boolean,
    private val latestReversed: State<List<ChatItem>>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val bottomFollow: ChatBottomFollow,
    private val userScrolled: MutableState<Boolean>,
    private val latestHead: State<Int>,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val highlightKey: MutableState<String?>,
    private val openChatById: (String) -> Unit,
    private val sessions: State<Map<String, SessionInfo>>,
    private val accountSettings: State<JsonObject>,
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
    private val displayChat: ChatRef?,
    private val host: ChatScreenHost,
    private val buttonsByRow: Map<String, List<MessageButton>>,
    private val speakingNow: Speaker.State,
    private val scheduleOpen: MutableState<Boolean>,
    private val scheduledHere: State<List<ScheduledItem>>,
    private val accountsState: State<ConnectedAccounts.State?>,
    private val genImages: State<List<HappierClient.FsEntry>?>,
) {
    // Because invoke is an operator, a caller that holds an instance draws the row by calling it
    // like a function. It runs in composition, so it reads every State field on each
    // recomposition.
    @Composable
    operator fun invoke() {
        // The outer box is the frame for both layers below. It spans the full list width and joins
        // the row to dragSelect under item.key, so a drag across rows can find this row by the
        // same key that the pick overlay uses.
        Box(modifier = Modifier
            .fillMaxWidth()
            .dragSelectRow(dragSelect, item.key, false)) {
            // The indent is applied only to this inner box. The pick overlay is sized from the
            // outer box, so it still covers the whole width, and its 48 dp handle stays at the
            // row's left edge however deep the indent is. Reading indent.value here recomposes the
            // row when the indent changes.
            Box(
                Modifier
                    .padding(start = indent.value),
            ) {
                // The found search terms reach only the row whose key equals searchKey. Every
                // other row gets null, so ChatRowDetail and anything inside it that reads
                // LocalFoundWords sees terms only on the matched row.
                CompositionLocalProvider(LocalFoundWords provides if (item.key == searchKey) foundWords else null) {
                    // Every argument is a constructor field passed through unchanged. This row
                    // adds nothing of its own to the card except the indent and the search-term
                    // local.
                    ChatRowDetail(
                        item = item,
                        messageContents = messageContents,
                        onOpenSession = onOpenSession,
                        forgetsHere = forgetsHere,
                        sessionId = sessionId,
                        client = client,
                        items = items,
                        forgetting = forgetting,
                        session = session,
                        forgetAuthor = forgetAuthor,
                        onReply = onReply,
                        onAsk = onAsk,
                        forwarding = forwarding,
                        controller = controller,
                        sourceTitle = sourceTitle,
                        onSelect = onSelect,
                        group = group,
                        content = content,
                        mediaFiles = mediaFiles,
                        assistantChat = assistantChat,
                        latestReversed = latestReversed,
                        scope = scope,
                        bottomFollow = bottomFollow,
                        userScrolled = userScrolled,
                        latestHead = latestHead,
                        listState = listState,
                        highlightKey = highlightKey,
                        openChatById = openChatById,
                        sessions = sessions,
                        accountSettings = accountSettings,
                        machines = machines,
                        memoryTraceShown = memoryTraceShown,
                        memoryTrace = memoryTrace,
                        memoryVotes = memoryVotes,
                        openMemory = openMemory,
                        phoneResults = phoneResults,
                        reactionsByRow = reactionsByRow,
                        reactionEmoji = reactionEmoji,
                        agentName = agentName,
                        lastKeyOfRow = lastKeyOfRow,
                        shownRows = shownRows,
                        ui = ui,
                        seenKeys = seenKeys,
                        appearReady = appearReady,
                        prefs = prefs,
                        snackbar = snackbar,
                        workspaceOpen = workspaceOpen,
                        activeOptionsKey = activeOptionsKey,
                        displayChat = displayChat,
                        host = host,
                        buttonsByRow = buttonsByRow,
                        speakingNow = speakingNow,
                        scheduleOpen = scheduleOpen,
                        scheduledHere = scheduledHere,
                        accountsState = accountsState,
                        genImages = genImages,
                    )
                }
            }
            // When pickable is false, only the card is drawn and this row has no tap-to-select
            // layer.
            if (pickable) {
                // A null choosing counts as empty, so no row is marked in that case. For example,
                // with choosing = {"a", "b"} and item.key = "b", chosen is true. The overlay is
                // then tinted with the primary colour at 8% alpha, and its click label switches to
                // the unselect wording.
                val chosen = item.key in (choosing ?: emptySet())
                // matchParentSize gives this box the size of the outer box without changing that
                // size. It is declared after the card, so it sits on top and receives taps first.
                // A tap replaces selecting with selecting.toggle(item.key). The tint and label are
                // read from choosing, not from selecting, so they change only when the caller
                // passes an updated choosing.
                Box(
                    Modifier
                        .matchParentSize()
                        .background(if (chosen) MaterialTheme.colorScheme.primary.copy(alpha = 0.08f) else Color.Transparent)
                        .clickable(
                            onClickLabel = if (chosen) "Снять выбор" else "Выбрать",
                        ) { selecting.value = selecting.value.toggle(item.key) },
                ) {
                    // This is a 48 dp full-height strip at the start of the overlay. It serves as
                    // the drag-select handle for this key and runs the same toggle on selecting as
                    // a plain tap. This lets a tap or a drag that starts here give the same result
                    // for this row.
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .width(48.dp)
                            .fillMaxHeight()
                            .dragSelectHandle(dragSelect, item.key) { selecting.value = selecting.value.toggle(item.key) },
                    ) {
                        // The mark is inset 12 dp inside the handle strip and vertically centred.
                        // It only shows whether chosen is true, and all input is left to the
                        // handle and the overlay around it.
                        SelectionMark(
                            chosen = chosen,
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .padding(start = 12.dp),
                        )
                    }
                }
            }
        }
    }
}
