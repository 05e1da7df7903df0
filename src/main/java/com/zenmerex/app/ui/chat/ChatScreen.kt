package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PermMedia
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.ForgetMemory
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.contracts.ChatKind
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.model.MessageFileContext
import com.zenmerex.app.core.model.PermissionRequest
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.model.MessageSenders
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.app.ui.games.GameCardItem
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.MessageButtons
import com.zenmerex.app.core.model.Reaction
import com.zenmerex.app.core.model.Reactions
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.Subagents
import com.zenmerex.app.core.model.WriteAsMe
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.sync.ChatFind
import com.zenmerex.app.core.sync.ChatFindSource
import com.zenmerex.app.core.sync.ExternalOwner
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.Transcript
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.notify.AgentNotifier
import com.zenmerex.app.MainActivity
import android.content.Intent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.zenmerex.app.ui.assistants.AssistantSettings
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.files.ChatFileHost
import com.zenmerex.app.ui.files.FileContext
import com.zenmerex.app.ui.files.GeneratedImages
import com.zenmerex.app.ui.files.rememberAgentMessageContents
import com.zenmerex.app.ui.term.MachineSignInSheet
import com.zenmerex.app.ui.workspace.WorkspaceScreen
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/** The chat [sessionId] where the shell shows a work chat: its controller from the shell's registry, read as it is shown. */
@Composable
fun WorkChat(sessionId: String, modifier: Modifier = Modifier) {
    val registry = LocalChatRegistry.current ?: return
    val controller = remember(registry, sessionId) { if (sessionId == "new") registry.newChat() else registry.forSession(sessionId) }
    val host = remember(controller) {
        ChatScreenHost(onScreen = { true }, historyReady = { _, _, _ -> true }, onRead = { sid, seq -> markRead(controller.client, sid, seq) })
    }
    ChatScreen(controller, host, modifier)
}

/** The chat of [controller]: its history, older pages loaded on scrolling up, and the composer. */
@Composable
fun ChatScreen(controller: ChatController, host: ChatScreenHost, modifier: Modifier = Modifier) {
    val sessionId by controller.sessionId.collectAsState()
    ChatScreenBody(controller, host, sessionId, modifier)
}

@Composable
internal fun ChatScreenBody(controller: ChatController, host: ChatScreenHost, sessionId: String?, modifier: Modifier) {
    val client = controller.client
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(controller) { controller.messages.collect { snackbar.showSnackbar(it) } }
    LaunchedEffect(sessionId) {
        if (sessionId != null) {
            client.openSession(sessionId, viewing = true)
            runCatching { client.refreshPending(sessionId) }
            runCatching { client.refreshScheduled(sessionId) }
        }
    }
    val transcript by remember(sessionId) { sessionId?.let(client::transcript) ?: flowOf(Transcript()) }
        .collectAsState(Transcript())
    val pending by remember(sessionId) { sessionId?.let(client::pending) ?: flowOf(emptyList()) }
        .collectAsState(emptyList())
    val scheduled by remember(sessionId) { sessionId?.let(client::scheduled) ?: flowOf(emptyList()) }.collectAsState(emptyList())
    val outgoing by controller.outgoing.collectAsState()
    val workspaceOpen = remember(sessionId) { mutableStateOf(false) }
    // Outgoing messages stay on screen until the relay has them: queued for the agent or in the history.
    val items = remember(transcript, pending, outgoing) {
        val rows = client.shownTo(transcript, controller).rows.values.sortedBy { it.seq }
        buildChatItems(
            ChatNormalizer.present(ChatNormalizer.normalize(rows), false), outgoing,
            pending.mapTo(HashSet()) { it.localId }, rows.mapNotNullTo(HashSet()) { it.localId },
        )
    }
    val ui = remember(controller) { ChatScreenUi() }
    val reactions = remember(transcript) { Reactions.collect(transcript.rows.values, Reactions.USER) }
    val reversed = items.asReversed()
    val list = chatListState()
    // The list follows its newest row (and jumps there on one's own message) until scrolled away; a jump to a
    // message (a reply's original, a shared media entry) goes through ChatJumpTask, which follows controller.jumpTo.
    val follow = rememberChatBottomFollow(list, sessionId, reversed.firstOrNull()?.key, outgoing.mapTo(HashSet()) { it.localId }, emptyMap(), transcript.maxSeq)
    val latest = rememberUpdatedState(reversed)
    val scrolled = remember(sessionId) { mutableStateOf(false) }
    val highlight = remember(sessionId) { mutableStateOf<String?>(null) }
    // Under the history stand the messages queued for the agent (a dismissed one hidden), and under them those set for later.
    val queued = remember(pending) { pending.filterNot { it.discarded } }
    val later = remember(scheduled, transcript, queued) {
        ScheduledItem.visible(scheduled, transcript.rows.values.mapNotNullTo(HashSet()) { it.localId }, queued.mapTo(HashSet()) { it.localId })
    }
    val head = rememberUpdatedState(later.size + queued.size)
    val jump = controller.jumpTo.collectAsState()
    val shownSession = rememberUpdatedState(sessionId)
    LaunchedEffect(jump.value) { ChatJumpTask(follow, client, controller, controller, jump, shownSession, latest, list, scrolled, head, highlight)() }
    val scope = rememberCoroutineScope()
    val openReply = remember(controller) { ChatOpenReply(scope, latest, controller, follow, list, scrolled, head, highlight) }
    val sessions by client.sessions.collectAsState()
    val session = sessionId?.let(sessions::get)
    // A message's «Переслать» stages it over the chat's message contents; the forward sheet sends it through this controller.
    val contents = rememberAgentMessageContents(client, sessionId, items, transcript.rows.values,
        FileContext(session?.machineId, sessionId, session?.path, client.machines.value[session?.machineId]?.homeDir), "Агент")
    val forwarding = remember(sessionId) { mutableStateOf<ForwardRef?>(null) }
    val forward = { item: ChatItem -> contents?.let { c -> { setForwardRef(forwarding, forwardOf(c, session?.title.orEmpty(), controller, item)) } } }
    // An answer's «Озвучить» reads it aloud in the chat's voice, once it is whole.
    val speak = { item: ChatItem.AgentText ->
        contents?.takeIf { controller.speakerState != null && !item.streaming && item.text.isNotBlank() }?.let { speakAction(item, null, host, controller, it, client) }
    }
    // The agent's buttons under its answer (its zenmerex-message-buttons markers): a reminder put on the chat's schedule (a
    // put one shows the scheduled rows at the list's foot), the answer read aloud or stopped.
    val buttons = remember(transcript, items) {
        val answers = items.filterIsInstance<ChatItem.AgentText>().mapNotNull { a -> a.rowId?.let { r -> a.seq?.let { MessageButtons.Candidate(r, it, a.text) } } }
        MessageButtons.collect(transcript.rows.values, answers, items.mapNotNull { (it as? ChatItem.User)?.seq })
    }
    val speaking = controller.speakerState?.collectAsState()?.value as? Speaker.State.Busy
    val answerButtons: @Composable (ChatItem.AgentText) -> Unit = { a ->
        buttons[a.rowId]?.let { MessageButtonsRow(it, scheduled, System.currentTimeMillis(), speaking?.key == a.key, ReminderAction(controller),
            { scope.launch { list.animateScrollToItem(0) } }, speak(a), controller::stopSpeaking) }
    }
    // A message's «Удалить» (or «Удалить всё после этого») asks in ForgetDialog what goes to the chat's trash.
    val forgetting = remember(sessionId) { mutableStateOf<ChatForget.Ask?>(null) }
    // The platform's pickers and permission asks, one for the panels and the composer's mic.
    val platform = rememberChatPlatform(controller)
    val forget = { item: ChatItem, after: Boolean ->
        if (after) askForgetAfter(items, "Агент", session, forgetting, item) else askForget(items, "Агент", shownSession, client, session, forgetting, item)
    }
    // The message menu's «Выделить текст» shows the message's text full screen to select from.
    val selecting = remember(sessionId) { mutableStateOf<MessageBody?>(null) }
    // The host's read terms: the chat is read, and its notifications go, once its newest item is seen.
    ReadVisibleChat(client, session, list, reversed.firstOrNull()?.key, session != null && host.historyReady(transcript, session, items),
        host.onScreen(), wholeTail = host.wholeTail, onRead = host.onRead, onReadPending = host.onReadPending)
    OlderPagesAtTop(
        list, sessionId, { transcript },
        canLoad = sessionId != null && transcript.hasMoreOlder && !transcript.loading,
        load = { sessionId?.let { client.loadOlder(it, list) } },
    )
    // The chat's files (attachments to play, open or save) resolve on its computer, in its folder.
    val chat = remember(sessionId) { sessionId?.let { ChatRef(AccountRef.fromCredentials(client.creds), ChatKind.Work, it) } }
    ChatFileHost(chat, controller.prefs, FileContext(session?.machineId, sessionId, session?.path, client.machines.value[session?.machineId]?.homeDir), onNotice = controller::emit) { Box(modifier.fillMaxSize()) {
        ChatBackdrop()
        Column(Modifier.fillMaxSize()) {
            host.header?.invoke(this)
            if (session != null) ChatMenuBar(controller, session, ui)
            StatusBanner(
                client.connection.collectAsState().value, session, client.machines.collectAsState().value[session?.machineId]?.active, null,
                onTake = {}, onResume = { resumeChat(session, client, controller) },
                onTakeOver = { session?.let { s -> controller.act("") { c, sid -> takeHereSession(c, sid, s, ExternalOwner(null, null), {}, false) } } },
                onTakeControl = { controller.act("") { c, sid -> takeControl(c, sid) } },
                onUnarchive = { controller.act("") { c, sid -> c.archive(sid, false) } },
            )
            LazyColumn(Modifier.weight(1f).fillMaxWidth().testTag(CHAT_LIST_TAG), state = list, reverseLayout = true) {
                items(later.size, key = { "scheduled-" + later[it].localId }) { ScheduledItemContent(later, controller, ui)(this, it) }
                items(queued.size, key = { "pending-" + queued[it].localId }) { i ->
                    val p = queued[i]
                    PendingBubble(p, ResendPendingAction(controller, p), RemovePendingAction(ui, p), ResendAsNewAction(controller, p), DismissPendingAction(controller, p))
                }
                items(reversed.size, key = { reversed[it].key }) { i ->
                    CompositionLocalProvider(LocalSelectText provides { selecting.value = it }) { ChatScreenRow(reversed[i], controller, workspaceOpen, openReply, reactions, forward, forget, speak, answerButtons, ui) }
                }
            }
            if (session != null) PermissionBar(session.permissionRequests, remember(controller) { permissionAnswers(controller) }, Modifier.padding(horizontal = 8.dp))
            ChatComposer(controller, host, platform, onAttach = { ui.attachOpen = true })
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
        // The chat's folder on its computer, opened from a turn summary; a mentioned path goes into the draft.
        val machine = session?.machineId
        val root = session?.path
        if (workspaceOpen.value && machine != null && root != null) Surface(Modifier.fillMaxSize()) {
            WorkspaceScreen(client, machine, root, onBack = { workspaceOpen.value = false }, onMention = { path ->
                val text = "${controller.draft.value.text} $path ".trimStart()
                controller.setDraft(TextFieldValue(text, TextRange(text.length)))
                workspaceOpen.value = false
            })
        }
        if (ui.infoOpen && session != null) Surface(Modifier.fillMaxSize()) { ChatMedia(controller, session, items, transcript, ui) }
    } }
    if (session != null) ChatPanels(controller, ui, session, platform)
    if (session != null) ForgetDialog(controller, session, forgetting)
    if (session != null) ChatScreenAsks(controller, ui, session)
    selecting.value?.let { SelectTextScreen(it) { selecting.value = null } }
    forwarding.value?.let { ref ->
        ForwardSheet(client, { forwarding.value = null }, scope, { forwarding.value = null }, source = ref, closeOnSuccess = true,
            forwarder = { target, what, comment, options -> controller.forward(target, what, comment.orEmpty(), options) })
    }
}

/** The agent's permission requests answered from the chat as the inbox answers them; «Всегда в чате» has no call of its own and
 *  answers the request alone; a refusal's comment goes to the agent as the next message. */
private fun permissionAnswers(controller: ChatController): PermissionAnswers {
    val answer = { r: PermissionRequest, allow: Boolean, done: () -> Unit ->
        controller.act("") { c, sid -> try { c.respondPermission(sid, r.id, allow) } finally { done() } }
    }
    val allow = { r: PermissionRequest, done: () -> Unit -> answer(r, true, done) }
    return PermissionAnswers(allow, allow) { r, comment, done -> answer(r, false, done); comment?.let(controller::resend) }
}

/** A message's forgetting (ChatForget.Ask): the messages; in an assistant's chat then the memories written from them and those
 *  found near them, ticked to go too (those these messages alone gave ticked first); then all of it into the chat's trash. */
@Composable
private fun ForgetDialog(controller: ChatController, session: SessionInfo, forgetting: MutableState<ChatForget.Ask?>) {
    val ask = forgetting.value ?: return
    val sid = rememberUpdatedState<String?>(session.id)
    val plan = produceState<ForgetMemory.Plan?>(null, ask) { value = forgetLists(session, sid, controller.client, ask) }.value
    val choice = remember(plan) { mutableStateOf(ForgetMemory.Choice(plan?.direct.orEmpty().filter { it.alone != false }.mapTo(HashSet()) { it.id })) }
    val steps = ForgetMemory.Step.entries.take(if (Assistants.assistantSlug(session) == null) 1 else 3)
    val at = remember(ask) { mutableIntStateOf(0) }
    val step = steps[at.intValue]
    val last = at.intValue == steps.lastIndex
    val records = if (step == ForgetMemory.Step.Direct) plan?.direct else plan?.related
    val words = ChatForgetSingletons
    AlertDialog({ forgetting.value = null }, title = { AppText(ChatForget.title(ask)) }, text = {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            AppText(if (step == ForgetMemory.Step.Messages) ChatForget.body(ask, "Агент") else if (records.isNullOrEmpty()) ChatForget.emptyWords(step) else ChatForget.listWords(step))
            if (step != ForgetMemory.Step.Messages) records?.forEach { r -> ForgetRecordRow(r, r.id in choice.value.ids) { choice.value = choice.value.toggle(r.id) } }
            if (last && plan != null && steps.size > 1) AppText(ChatForget.sureWords(ask, ForgetMemory.Totals.of(ask.count, plan, choice.value)))
        }
    }, confirmButton = {
        TextButton({
            if (!last) at.intValue++ else { forgetting.value = null
                controller.act(ChatForget.DONE) { c, id -> ForgetMemory.forget(c, ChatForget.selected(id, ask), ask.refs, choice.value.ids.toList()).getOrThrow() } }
        }, enabled = plan != null, content = if (last) words.toTrashText else words.nextText)
    }, dismissButton = { TextButton({ forgetting.value = null }, content = words.forgetCancelText) })
}

/** The chat's shared media (ChatScreenUi.infoOpen); «Показать в чате» closes it and jumps to the message. */
@Composable
private fun ChatMedia(controller: ChatController, session: SessionInfo, items: List<ChatItem>, transcript: Transcript, ui: ChatScreenUi) {
    val client = controller.client
    val chat = remember(session.id) { ChatRef(AccountRef.fromCredentials(client.creds), ChatKind.Work, session.id) }
    val files = MessageFileContext(session.machineId, session.path, client.machines.value[session.machineId]?.homeDir)
    val (library, index) = rememberAgentLibrary(client, chat, true, items, transcript.rows.values, files, "Агент") { "Вы" }
    val view = remember { SharedMediaViewState() }
    // The panel's search reads the chat's whole history (ChatFind); a found message shows where it stands.
    val scope = rememberCoroutineScope()
    val search = remember(session.id) { ChatSearchUi(ChatFind(ChatFindSource(client, session.id), scope)) }
    DisposableEffect(search) { onDispose { search.engine.close() } }
    LaunchedEffect(view.searching, view.query) { runProfileSearch(view, search) }
    val found by search.engine.state.collectAsState()
    val show = { _: String, seq: Long -> controller.jumpTo.value = seq; ui.infoOpen = false }
    AgentSharedMedia(client, library, index, view, before = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton({ ui.infoOpen = false }) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Назад") }
            AppText(session.title)
        }
    }, onShowMessage = show, onTabsAtTop = {}) { q ->
        chatSearchResults(found, q, search.engine, { FoundLook(if (it.mine) "Вы" else "Агент", null) {} }, { show("", it.seq) })
    }
}

/** The chat's title and its menu (ChatScreenUi.menuOpen): the chat's actions and the panels it opens. */
@Composable
private fun ChatMenuBar(controller: ChatController, session: SessionInfo, ui: ChatScreenUi) = Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
    AppText(session.title, Modifier.weight(1f), maxLines = 1)
    Box {
        val pins = controller.client.pins.collectAsState()
        // A people chat's pin goes where the people list reads it (People.pins).
        val people = People.isChat(session)
        val pinned = if (people) People.pins.contains(controller.client.accountSettings.collectAsState().value, session.id) else session.id in pins.value
        IconButton({ ui.menuOpen = true }) { Icon(Icons.Outlined.MoreVert, "Меню чата") }
        MessageActionsMenu(ui.menuOpen, { ui.menuOpen = false }, {
            listOf(
                MessageAction(if (pinned) "Открепить" else "Закрепить", Icons.Outlined.PushPin) {
                    controller.act("") { c, sid -> if (people) c.pinSession(sid, !pinned) else pinChat(c, sid, pins) }
                },
                MessageAction("Переименовать", Icons.Outlined.Edit) { ui.renameOpen = true },
                MessageAction("В архив", Icons.Outlined.Archive) { controller.act("") { c, sid -> archiveSession(c, sid) } },
                MessageAction("Настройки чата", Icons.Outlined.Tune) { ui.paramsOpen = true },
                MessageAction("Уведомления", Icons.Outlined.Notifications) { ui.profileNotifyOpen = true },
                MessageAction("Экспорт", Icons.Outlined.IosShare) { ui.exportOpen = true },
                MessageAction("Медиа и файлы", Icons.Outlined.PermMedia) { ui.infoOpen = true },
                MessageAction("Навигатор", Icons.Outlined.Search) { ui.navigatorOpen = true },
                MessageAction("Корзина", Icons.Outlined.Delete) { ui.trashOpen = true },
            )
        })
    }
}

/** The panels [ui] opens over the chat: attachments, session parameters, renaming, the chat's notifications, a note's sign-in, the export. */
@Composable
private fun ChatPanels(controller: ChatController, ui: ChatScreenUi, session: SessionInfo, platform: ChatPlatform) {
    val client = controller.client
    val scope = rememberCoroutineScope()
    LaunchedEffect(ui.paramsOpen) { refreshUsageWhenParamsOpen(ui, client) }
    if (ui.paramsOpen) {
        val upkeep = rememberChatUpkeep(controller, session)
        val set = { job: suspend (HappierClient, String) -> Unit -> controller.act("", job) }
        SessionParamsSheet(
            session.agent, session.models, session.currentModelId, session.appliedModelId, session.effort, session.permissionMode,
            session.modes, session.currentModeId, planSupported = session.modes.isEmpty(), planEnabled = session.permissionMode == "plan",
            showAgentPicker = false, onAgent = {}, onModel = { m -> set { c, sid -> applyModel(c, sid, m) } },
            onEffort = { e -> controller.setEffort(e) { it?.let { controller.emit(ErrorText.of(it, "Ошибка")) } } },
            onPermission = { p -> set { c, sid -> applyPermissionMode(c, sid, p) } }, onMode = { m -> set { c, sid -> applyAgentMode(c, sid, m) } },
            onPlan = { on -> set { c, sid -> applyPlanFirst(c, sid, on) } }, onDismiss = { ui.paramsOpen = false },
            usage = client.usageFor(session), restartReason = upkeep.restartReason, agentUpdate = upkeep.agentUpdate,
            updatingAgent = upkeep.updating, onUpdateAgent = upkeep.update,
            subagents = Subagents.allowed(session), onSubagents = { on -> set { c, sid -> applySubagents(c, sid, on) } },
            writeAsMe = WriteAsMe.allowed(session), onWriteAsMe = { on -> set { c, sid -> applyWriteAsMe(c, sid, on) } },
            peerTrust = peerTrustSummary(PeerHolds.chatTrust(session)), onPeerTrust = { ui.trustOpen = true },
        )
    }
    // The settings' «Доверие»: the other chats whose messages this one takes without asking.
    if (ui.trustOpen) ChatPeerTrustSheet(client, session, client.sessions.collectAsState().value) { ui.trustOpen = false }
    // The navigator lists one's own messages over the whole history (ChatFind's empty query); a tap shows one in the chat.
    if (ui.navigatorOpen) {
        val find = remember(session.id) { ChatFind(ChatFindSource(client, session.id), scope) }
        DisposableEffect(find) { onDispose { find.close() } }
        NavigatorSheet(find, "Агент", { controller.jumpTo.value = it.seq; ui.navigatorOpen = false }, { ui.navigatorOpen = false })
    }
    if (ui.attachOpen) {
        val pick = { job: () -> Unit -> { ui.attachOpen = false; job() } }
        AttachSheet(pick(platform::pickPhotos), pick(platform::pickFiles), pick(platform::takePhoto).takeIf { platform.hasCamera },
            pick(platform::pasteFile), { ui.attachOpen = false })
    }
    // «Откатить разговор до сюда» asks first (ConfirmRollbackAction); the agent then drops the turns after the message.
    ui.confirmRollback?.let { seq ->
        AlertDialog({ ui.confirmRollback = null }, title = { AppText("Откатить разговор до сюда?") }, confirmButton = {
            TextButton({ ui.confirmRollback = null; controller.act("") { c, sid -> rollbackTo(c, sid, seq) } }) { AppText("Откатить") }
        })
    }
    if (ui.renameOpen) {
        val name = remember { mutableStateOf(session.title) }
        AlertDialog(
            { ui.renameOpen = false }, title = { AppText("Переименовать чат") },
            text = { AppTextField(name.value, { name.value = it }, singleLine = true) },
            confirmButton = { TextButton({ ui.renameOpen = false; controller.act("") { c, sid -> renameChat(c, sid, name) } }) { AppText("Сохранить") } },
        )
    }
    if (ui.profileNotifyOpen) {
        val settings by client.accountSettings.collectAsState()
        ChatNotifySheet(NotifyPolicy.of(settings).chats[session.id], { ui.profileNotifyOpen = false }) { setChatNotify(controller, it) }
    }
    // The assistant's settings at ui's page: a memory row's «Открыть память» opens its memory page.
    if (ui.assistantSettingsOpen) Assistants.of(session, client.accountSettings.collectAsState().value)?.let {
        AssistantSettings(client, it, controller.prefs, controller, { ui.assistantSettingsOpen = false }, ui.assistantSettingsPage)
    }
    // A note's «Войти»: the agent's sign-in on the chat's computer.
    ui.signIn?.let { MachineSignInSheet(client, it) { ui.signIn = null } }
    if (ui.exportOpen) ExportSheet(ui.exporting, { opts, target ->
        ui.exporting = true
        val files = FileContext(session.machineId, session.id, session.path, client.machines.value[session.machineId]?.homeDir)
        scope.launch {
            exportAndDeliverChat(ui, client, session, AccountRef.fromCredentials(client.creds), files,
                session.agent ?: AgentKind.entries.first(), opts, target, platform, controller)
        }
    }, { ui.exportOpen = false }, platform.canShareExport)
}

/** One row of the history: own and other sessions' messages, agent replies, turn summaries (opening the workspace) and the agent's cards, as the first commit's dispatch draws them. */
@Composable
private fun ChatScreenRow(item: ChatItem, controller: ChatController, workspaceOpen: MutableState<Boolean>, openReply: (ReplyRef) -> Unit, reactions: Map<String, List<Reaction>>, forward: (ChatItem) -> (() -> Unit)?, forget: (ChatItem, Boolean) -> Unit, speak: (ChatItem.AgentText) -> (() -> Unit)?, buttons: @Composable (ChatItem.AgentText) -> Unit, ui: ChatScreenUi) {
    // A message's reactions (Reactions.collect's, by row id) under its bubble; the menu's pick puts or takes the owner's own.
    val rowId = (item as? ChatItem.AgentText)?.rowId ?: item.key
    val list = reactions[rowId].orEmpty()
    val pick = ReactionPick(list.firstOrNull { it.mine }?.emoji) { e ->
        controller.act("") { c, sid -> reactionPick(Reactions.Target(rowId), e.orEmpty())(c, sid) }
    }
    val shown = MessageReactions(list, pick, "Агент") { false }
    // A chat a row opens (the copy before a message, a sender's, a spawned one) opens as a notification opens a chat.
    val openChat = LocalContext.current.let { c -> { id: String ->
        c.startActivity(Intent(c, MainActivity::class.java).setAction(AgentNotifier.ACTION_OPEN_SESSION).putExtra(AgentNotifier.EXTRA_SESSION_ID, id))
    } }
    // A message swiped left is replied to, as its menu's «Ответить» does.
    val reply: (() -> Unit)? = when (item) {
        is ChatItem.User -> { { controller.replyTo(ReplyRef(item.key, item.seq, item.localId,
            item.from?.let { MessageSenders.label(it, controller.client.sessions.value, controller.client.accountSettings.value) } ?: "Вы", item.text, item.from == null)) } }
        is ChatItem.AgentText -> { { controller.replyTo(ReplyRef(item.rowId, item.seq, null, "Агент", item.text, false)) } }
        else -> null
    }
    SwipeToReply(reply) { when (item) {
        // A message from another session: its sender's label, opening the sender's chat while it is known here.
        is ChatItem.User -> if (item.from != null) controller.client.sessions.collectAsState().value.let { sessions ->
            val settings = controller.client.accountSettings.collectAsState().value
            val sender = sessions[item.from.sessionId]
            PeerBubble(item, MessageSenders.label(item.from, sessions, settings), sender?.takeIf(Assistants::isAssistant)?.let { Assistants.avatarOf(settings, it) },
                sender?.let { s -> { openChat(s.id) } }, reactions = shown, onForward = forward(item), onDelete = { forget(item, false) }, onDeleteAfter = { forget(item, true) })
        } else UserBubble(
            item,
            onRetry = item.localId?.takeIf { item.state == "failed" }?.let { id -> { controller.retry(id) } },
            onEditAgain = { controller.editAgain(item.text) },
            onResend = { controller.resend(item.text) },
            onReply = reply,
            onOpenReply = openReply, reactions = shown, onForward = forward(item),
            // The copy before this message opens as a notification opens a chat, the message in its draft.
            onForkHere = item.seq?.let { sq -> ForkSessionAction(controller, sq, controller.prefs, item, openChat) },
            onRollbackHere = item.seq?.let { ConfirmRollbackAction(ui, it) },
            onDelete = { forget(item, false) }.takeIf { item.state == null }, onDeleteAfter = { forget(item, true) }.takeIf { item.state == null },
        )
        is ChatItem.AgentText -> item.rejection?.let { RejectedAnswerView(item, it) } ?: Column {
            AgentMarkdown(
                item,
                onReply = reply, reactions = shown,
                onForward = forward(item), onDelete = { forget(item, false) }, onDeleteAfter = { forget(item, true) }, onSpeak = speak(item),
            )
            buttons(item)
        }
        is ChatItem.TurnSummary -> Column {
            // Images the agent made during the turn (up to a minute after its end) stand above its chip.
            val sid = controller.sessionId.collectAsState()
            val images = rememberGeneratedImages(controller.client, sid.value)
            item.startAt?.let { s -> item.endAt?.let { e -> GeneratedImages(genTargets(images, controller.client.sessions.value[sid.value], sid, s, e + 60_000L)) } }
            TurnSummaryChip(item, onToggleWorkspace = remember(workspaceOpen) { workspaceToggle(workspaceOpen) })
        }
        is ChatItem.Receipt -> ReceiptCard(item, onOpenMemory = OpenMemoryAction(ui))
        is ChatItem.MemoryTrace -> MemoryTraceRow(item, controller.client, ui)
        is ChatItem.GameCard -> GameCardItem(controller.client, item.gameId, item.invite)
        // Phone actions run only in an assistant's chat (not a person's); each card shows the outcome reported in the chat's rows.
        is ChatItem.PhoneAction -> controller.sessionId.collectAsState().value.let { sid ->
            val session = sid?.let { controller.client.sessions.collectAsState().value[it] }
            val transcript = sid?.let { controller.client.transcript(it).collectAsState().value }
            PhoneActionItem(item.request, sid, session?.let { Assistants.isAssistant(it) && !People.isChat(it) } == true,
                remember(transcript) { PhoneActions.results(transcript?.rows?.values.orEmpty()) })
        }
        is ChatItem.Plan -> PlanCard(item)
        is ChatItem.SubAgent -> if (item.intent == Delegations.CHAT_INTENT) SpawnedChatCard(item, item.childSessionId?.let { id -> { openChat(id) } }) else SubAgentCard(item)
        is ChatItem.Tool -> ToolCard(item)
        is ChatItem.Reasoning -> ReasoningView(item)
        is ChatItem.Note, is ChatItem.NoteGroup -> ChatNoteRow(item, controller, ui, openChat)
        else -> Unit
    } }
}

/** The composer: the reply being written, the attachments, the draft and the send button. */
@Composable
internal fun ChatComposer(controller: ChatController, host: ChatScreenHost, platform: ChatPlatform, onAttach: () -> Unit) {
    val draft by controller.draft.collectAsState()
    val attachments by controller.attachments.collectAsState()
    val replying by controller.replying.collectAsState()
    val busy by controller.busy.collectAsState()
    val enterToSend = controller.prefs.enterToSend
    val canSend = draft.text.isNotBlank() || attachments.isNotEmpty()
    val dictation by controller.dictation.collectAsState()
    val haptic = LocalHapticFeedback.current
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
        replying?.let { ReplyBar(it, onCancel = { controller.replyTo(null) }) }
        if (attachments.isNotEmpty()) AttachmentChips(attachments.map { it.ref() }, Modifier.fillMaxWidth().padding(bottom = 4.dp))
        // A take that failed or waits says so; while one records or is recognised, its dictation bar stands in for the row.
        DictationNotices(controller.dictator, dictation)
        if (dictation is Dictation.Recording || dictation is Dictation.Transcribing) {
            DictationRow(controller.dictator, dictation) { haptic.performHapticFeedback(HapticFeedbackType.LongPress) }
        } else Row(verticalAlignment = Alignment.Bottom) {
            IconButton(onAttach) { Icon(Icons.Outlined.AttachFile, "Прикрепить") }
            Surface(Modifier.weight(1f), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                // The draft's own field, tables edited in their grid; MarkdownInput's highlighting stays off (its patterns are blanked).
                ComposerTextArea(
                    draft, controller::setDraft, onFormat = { controller.setDraft(it(controller.draft.value)) },
                    sizeModifier = Modifier.testTag(COMPOSER_TAG), placeholder = "Сообщение",
                    transformation = VisualTransformation.None,
                    onKey = { e ->
                        formattingShortcut(e)?.let { controller.setDraft(it(controller.draft.value)); return@ComposerTextArea true }
                        val send = e.type == KeyEventType.KeyDown && e.key == Key.Enter && enterToSend && !e.isShiftPressed
                        if (send) controller.send()
                        send
                    },
                    onSend = { controller.send() }, focusRequester = host.inputFocus,
                )
            }
            // With nothing to send the mic dictates into the draft: the host's own mic first, as ChatRegistry's surface dictation does.
            if (!canSend) IconButton({ controller.onMicPressed(host.onMic ?: platform::startMic) }) { Icon(Icons.Outlined.Mic, "Диктовка") }
            SendButton(
                canSend = canSend, busy = busy, hueOverride = null, contentDescription = "Отправить",
                onClick = { controller.send() }, modifier = Modifier.padding(start = 6.dp).testTag(SEND_TAG),
            )
        }
    }
}

private fun AttachmentDraft.ref() = com.zenmerex.app.core.model.AttachmentRef(name, null, mimeType, sizeBytes, file.path)

const val CHAT_LIST_TAG = "chat-list"
const val COMPOSER_TAG = "chat-composer"
const val SEND_TAG = "chat-send"
