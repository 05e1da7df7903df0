package com.zenmerex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.inbox.InboxFailures
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.achievements.AchievementNav
import com.zenmerex.app.ui.achievements.AchievementToastHost
import com.zenmerex.app.ui.apps.AppsScreen
import com.zenmerex.app.ui.assistants.AssistantOverlay
import com.zenmerex.app.ui.chat.ChatEnv
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.chat.LiveTalks
import com.zenmerex.app.ui.chat.LocalChatRegistry
import com.zenmerex.app.ui.chat.WorkChat
import com.zenmerex.app.ui.apps.ConnectorsScreen
import com.zenmerex.app.ui.common.EmptyState
import com.zenmerex.app.ui.folders.FoldersScreen
import com.zenmerex.app.ui.games.GamesScreen
import com.zenmerex.app.ui.games.LocalOpenGame
import com.zenmerex.app.ui.memory.MemoryScreen
import com.zenmerex.app.ui.movies.MoviesScreen
import com.zenmerex.app.ui.notes.NotesScreen
import com.zenmerex.app.ui.plans.PlanScheduleRequest
import com.zenmerex.app.ui.plans.PlansScreen
import com.zenmerex.app.ui.sessions.NativeSessionsPane
import com.zenmerex.app.ui.sessions.InboxScreen
import com.zenmerex.app.ui.sessions.rememberInboxModel
import com.zenmerex.app.ui.sessions.SearchScreen
import com.zenmerex.app.ui.sessions.ServerSwitcher
import com.zenmerex.app.ui.sessions.StopAllAgentsButton
import com.zenmerex.app.ui.settings.SettingsScreen
import com.zenmerex.app.ui.shell.AchievementAskCollector
import com.zenmerex.app.ui.shell.AttachmentShareCollector
import com.zenmerex.app.ui.shell.ChatPanes
import com.zenmerex.app.ui.shell.ChatTabStrip
import com.zenmerex.app.ui.shell.ChatTabs
import com.zenmerex.app.ui.shell.ChatTabsOpen
import com.zenmerex.app.ui.shell.InAppBannerHost
import com.zenmerex.app.ui.shell.ShellTalkHost
import com.zenmerex.app.ui.media.LocalVoiceTranscriber
import com.zenmerex.app.core.voice.VoiceTranscriber
import com.zenmerex.app.ui.shell.IncomingShareSheet
import com.zenmerex.app.ui.shell.LocalSideMenuLock
import com.zenmerex.app.ui.shell.NavRail
import com.zenmerex.app.ui.shell.NewTabPage
import com.zenmerex.app.ui.shell.PaneGrid
import com.zenmerex.app.ui.shell.PanelTapHandler
import com.zenmerex.app.ui.shell.PanelUsual
import com.zenmerex.app.ui.shell.PanelVisibilityCollector
import com.zenmerex.app.ui.shell.PanelWidthSaver
import com.zenmerex.app.ui.shell.Place
import com.zenmerex.app.ui.shell.RailItem
import com.zenmerex.app.ui.shell.Return
import com.zenmerex.app.ui.shell.Screen
import com.zenmerex.app.ui.shell.ShellCommand
import com.zenmerex.app.ui.shell.ShellCommandCollector
import com.zenmerex.app.ui.shell.SideMenuLock
import com.zenmerex.app.ui.shell.ShareDeactivator
import com.zenmerex.app.ui.shell.Space
import com.zenmerex.app.ui.shell.SpaceSelectAction
import com.zenmerex.app.ui.shell.SpaceMark
import com.zenmerex.app.ui.shell.SpacesBar
import com.zenmerex.app.ui.shell.chatMarks
import com.zenmerex.app.ui.shell.settingsMark
import com.zenmerex.app.ui.shell.StepBackAction
import com.zenmerex.app.ui.shell.TabPages
import com.zenmerex.app.ui.shell.closeLayer
import com.zenmerex.app.ui.shell.diveTo
import com.zenmerex.app.ui.shell.dropTab
import com.zenmerex.app.ui.shell.keyOf
import com.zenmerex.app.ui.shell.pageOf
import com.zenmerex.app.ui.shell.layer
import com.zenmerex.app.ui.shell.newChat
import com.zenmerex.app.ui.shell.openWorkChat
import com.zenmerex.app.ui.shell.record
import com.zenmerex.app.ui.shell.selectSpace
import com.zenmerex.app.ui.shell.showGame
import com.zenmerex.app.ui.shell.setPanelWidth
import com.zenmerex.app.ui.shell.setSettingsStart
import com.zenmerex.app.ui.shell.show
import com.zenmerex.app.ui.shell.showTab
import com.zenmerex.app.ui.tasks.ProvideTasks
import com.zenmerex.app.ui.tasks.TaskPage
import com.zenmerex.app.ui.update.UpdatePress
import com.zenmerex.app.ui.media.NowPlayingStrip
import com.zenmerex.app.ui.video.RoundMiniHost
import com.zenmerex.app.ui.video.VideoMiniHost

import kotlinx.coroutines.launch

/** Wider than this, the shell shows the rail, the chats panel and tabs with panes. */
private val WIDE = 840.dp

/**
 * The app after sign-in: the four spaces of [Space.bar] (People, Assistants, Work, Apps) and the
 * mini-app spaces opened from Apps, with Settings, Inbox, Search and Folders as layers over them.
 * Back and Forward walk the places visited ([Place]); a narrow screen has the spaces bar and a
 * drawer with the chats, a wide one the [NavRail], the resizable chats panel and [ChatTabs].
 * [onHide] runs when Back has nowhere left to go.
 */
@Composable
fun AndroidShell(container: AppContainer, client: HappierClient, onHide: () -> Unit) {
    val prefs = container.prefs
    val inbox = MainActivity.inbox
    val scope = rememberCoroutineScope()

    val space = remember { mutableStateOf(Space.Work) }
    val screen = remember { mutableStateOf(Screen.Chat) }
    val chatOpen = remember { mutableStateOf(false) }
    val currentKey = remember { mutableStateOf("") }
    val peopleKey = remember { mutableStateOf<String?>(null) }
    val assistantKey = remember { mutableStateOf<String?>(null) }
    val railPlace = remember { mutableStateOf("") }
    val askedHere = remember { mutableStateOf(false) }
    val paneAsk = remember { mutableIntStateOf(0) }
    val settingsStart = remember { mutableStateOf<String?>(null) }
    val returns = remember { mutableStateListOf<Return>() }
    val past = remember { mutableStateListOf<Place>() }
    val ahead = remember { mutableStateListOf<Place>() }
    val here = remember { mutableStateOf(Place(Screen.Chat, "", Space.Work)) }
    val travelling = remember { mutableStateOf(false) }
    val tabs = remember { mutableStateOf(ChatTabs.single("pick")) }
    val pasts = remember { mutableMapOf<Int, Pair<List<Place>, List<Place>>>() }
    val panelVisible = remember { mutableStateOf(inbox.panelVisible.value) }
    val panelWidth = remember { mutableStateOf(prefs.chatsPanelWidth.dp) }
    val gameToOpen = remember { mutableStateOf<Pair<String, Long>?>(null) }
    val plansRequest = remember { mutableStateOf<PlanScheduleRequest?>(null) }
    val controllerSession = remember { mutableStateOf<String?>(null) }
    val sessions = client.sessions.collectAsState()
    val assistantSettings = client.accountSettings.collectAsState()
    val me = client.me.collectAsState()
    // The spaces' marks: their chats' unread (the rail's inbox takes what waits in the inbox).
    val counts = client.unreadCounter.counts.collectAsState()
    val marks by remember { derivedStateOf { chatMarks(sessions.value.values, counts.value) } }
    val failures = remember { InboxFailures(prefs.inboxFailuresJson) { prefs.inboxFailuresJson = it } }
    // The chats' controllers live as long as this client's shell; the assistant's overlay and
    // talks reach them through AssistantOverlay.registry.
    val context = LocalContext.current
    val registry = remember(client) {
        ChatRegistry(ChatEnv(context), prefs, client, scope, container.outbox.value) { container.client.value === client }
    }
    DisposableEffect(registry) {
        AssistantOverlay.registry.value = registry
        onDispose {
            AssistantOverlay.registry.compareAndSet(registry, null)
            registry.dispose()
        }
    }

    // A task's plate or receipt in a chat opens the task's card over the shell.
    val taskOpen = remember { mutableStateOf<String?>(null) }
    // A voice message's or a round video's «Расшифровать» goes to the account's computer through the app's transcriber.
    val transcriber = remember(client) { VoiceTranscriber(client, prefs) }
    ProvideTasks(client, onOpen = { taskOpen.value = it }) { ShellTalkHost(registry, client, prefs) { CompositionLocalProvider(LocalVoiceTranscriber provides transcriber) {
    BoxWithConstraints(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        val wide = maxWidth >= WIDE
        // A game's card in a chat, or a person's «Сыграть», opens the game in Games (when wide, in the focused pane, as openSpace does).
        val openGame: (String) -> Unit = { showGame(gameToOpen, space, screen, it); if (wide) show(screen, space, railPlace, askedHere, paneAsk, Screen.Chat) }
        CompositionLocalProvider(LocalOpenGame provides openGame) {

        // Every change of place goes into the history, unless Back or Forward made it.
        LaunchedEffect(Unit) {
            snapshotFlow {
                val key = keyOf(space.value, currentKey.value, peopleKey.value, assistantKey.value)
                Place(screen.value, key, space.value, currentKey.value.takeIf { space.value == Space.Work && chatOpen.value })
            }.collect { record(past, ahead, here, travelling, it) }
        }
        LaunchedEffect(wide) {
            inbox.commands.collect(
                ShellCommandCollector(
                    ahead, past, currentKey, screen, space, chatOpen, railPlace, askedHere, paneAsk, returns,
                    wide, peopleKey, assistantKey, settingsStart, panelVisible, tabs, pasts, inbox, client,
                    sessions, assistantSettings, me, here, travelling, controllerSession,
                ),
            )
        }
        LaunchedEffect(wide) {
            AchievementNav.asks.collect(
                AchievementAskCollector(
                    gameToOpen, space, screen, returns, chatOpen, currentKey, peopleKey, assistantKey,
                    settingsStart, wide, railPlace, askedHere, paneAsk,
                ),
            )
        }
        LaunchedEffect(Unit) { inbox.panelVisible.collect(PanelVisibilityCollector(panelVisible)) }
        LaunchedEffect(Unit) { AchievementNav.shares.collect(AttachmentShareCollector(inbox)) }
        // Openings from outside: a notification's session, a table link, a tab.
        val openSession by inbox.openSession.collectAsState()
        LaunchedEffect(openSession) {
            val id = openSession ?: return@LaunchedEffect
            // Opened from outside the app, Back from the chat goes back out.
            layer(returns, screen, wide, space, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, inbox.fromOutside.value) {
                openWorkChat(currentKey, screen, space, chatOpen, railPlace, askedHere, paneAsk, id)
            }
            if (wide) tabs.value = tabs.value.navigate(id)
            inbox.openSession.value = null
        }
        val openTab by inbox.openTab.collectAsState()
        LaunchedEffect(openTab) {
            val tab = openTab ?: return@LaunchedEffect
            val target = TabPages.spaceOf(tab) ?: Space.entries.firstOrNull { it.name == tab }
            if (target != null) selectSpace(space, screen, target)
            inbox.openTab.value = null
        }
        // A table link goes to Games; the link stays in the inbox for the table sheet to take.
        val openTable by inbox.openTable.collectAsState()
        LaunchedEffect(openTable) {
            if (openTable != null) {
                layer(returns, screen, wide, space, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, inbox.fromOutside.value) {
                    selectSpace(space, screen, Space.Games)
                }
            }
        }
        // The phone's assistant entry: the Assistants space, on the asked session when there is one.
        val openAssistant by inbox.openAssistant.collectAsState()
        LaunchedEffect(openAssistant) {
            if (!openAssistant) return@LaunchedEffect
            inbox.openAssistantSession.value?.let { assistantKey.value = it }
            selectSpace(space, screen, Space.Assistants)
            inbox.openAssistant.value = false
        }

        val back = StepBackAction(past, ahead, here, travelling, railPlace, screen, currentKey, space, peopleKey, assistantKey)
        val closeOrBack: () -> Unit = {
            val hop = closeLayer(returns, screen, wide, space, chatOpen, currentKey, peopleKey, assistantKey, settingsStart)
            when {
                // The focused pane follows back to where the layer was opened from.
                hop != null -> { railPlace.value = pageOf(screen.value) ?: keyOf(space.value, currentKey.value, peopleKey.value, assistantKey.value); if (hop.outside) onHide() }
                !wide && space.value == Space.Work && chatOpen.value -> chatOpen.value = false
                past.isNotEmpty() -> back()
                else -> onHide()
            }
        }
        BackHandler(onBack = closeOrBack)
        val openLayer: (Screen) -> Unit = { target ->
            layer(returns, screen, wide, space, chatOpen, currentKey, peopleKey, assistantKey, settingsStart) {
                if (target == Screen.Settings) setSettingsStart(settingsStart, null)
                show(screen, space, railPlace, askedHere, paneAsk, target)
            }
        }
        val onSpace = SpaceSelectAction(space, screen)
        // On a wide screen the focused pane follows railPlace, so a space picked there is shown in it too.
        val openSpace: (Space) -> Unit = if (wide) { { onSpace(it); show(screen, space, railPlace, askedHere, paneAsk, Screen.Chat) } } else onSpace
        val openChat: (String) -> Unit = { id ->
            openWorkChat(currentKey, screen, space, chatOpen, railPlace, askedHere, paneAsk, id)
            if (wide) tabs.value = ChatTabsOpen.open(tabs.value, tabs.value.activeTab.id, tabs.value.activeTab.panes.focused, id)
        }
        // Search results and memory traces open a chat at a message.
        val dive: (String, Long?) -> Unit = { key, stamp ->
            diveTo(
                registry, client, sessions, assistantSettings, assistantKey, screen, space, railPlace, askedHere, paneAsk,
                me, peopleKey, currentKey, chatOpen, returns, settingsStart, wide, key, stamp,
            )
            if (wide) tabs.value = tabs.value.navigate(key)
        }
        val page: @Composable (String?) -> Unit = { key ->
            ShellPage(
                container, client, key, space.value, screen.value, currentKey.value.takeIf { chatOpen.value }.orEmpty(), gameToOpen.value,
                settingsStart.value, openSpace, openLayer, openChat, dive, closeOrBack, peopleKey, marks, failures,
                onNewChat = { newChat(currentKey, screen, space, chatOpen, railPlace, askedHere, paneAsk) },
                onOpenGame = openGame,
                assistantKey = assistantKey.value,
            )
        }

        if (wide) {
            Row(Modifier.fillMaxSize()) {
                InboxMarked(client, failures) { inboxNow -> NavRail(
                    selected = when (screen.value) {
                        Screen.Settings -> RailItem.Settings
                        Screen.Inbox -> RailItem.Inbox
                        Screen.Search -> RailItem.Search
                        Screen.Folders -> RailItem.Folders
                        Screen.Chat -> if (space.value == Space.Work) RailItem.Chats else null
                    },
                    attention = inboxNow.count,
                    unread = inboxNow.assistants.isNotEmpty(),
                    onSelect = { item ->
                        when (item) {
                            RailItem.Chats -> { onSpace(Space.Work); show(screen, space, railPlace, askedHere, paneAsk, Screen.Chat) }
                            RailItem.Inbox -> openLayer(Screen.Inbox)
                            RailItem.Search -> openLayer(Screen.Search)
                            RailItem.Folders -> openLayer(Screen.Folders)
                            RailItem.Settings -> openLayer(Screen.Settings)
                        }
                    },
                    space = space.value,
                    onSpace = openSpace,
                    marks = marks,
                ) }
                if (panelVisible.value && space.value.hasChats) {
                    Column(Modifier.width(panelWidth.value).fillMaxHeight()) {
                        Row { ServerSwitcher(client, prefs, container.servers, Modifier.weight(1f)); StopAllAgentsButton(client) }
                        NativeSessionsPane(client, "", openChat)
                    }
                    PanelEdge(prefs, panelWidth)
                }
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    val t = tabs.value
                    val switchTo: (ChatTabs) -> Unit = { next ->
                        showTab(
                            pasts, past, ahead, inbox, tabs, railPlace, settingsStart, screen, space, askedHere,
                            paneAsk, peopleKey, assistantKey, client, sessions, assistantSettings, me, currentKey,
                            chatOpen, here, next,
                        )
                    }
                    ChatTabStrip(
                        tabs = t,
                        window = inbox,
                        chatTitle = { chat -> TabPages.title(chat) ?: sessions.value[chat]?.let { it.path ?: it.id } ?: "Новая вкладка" },
                        onSelect = { switchTo(tabs.value.select(it)) },
                        onClose = { id ->
                            dropTab(
                                pasts, past, ahead, inbox, tabs, space, railPlace, settingsStart, screen, askedHere,
                                paneAsk, peopleKey, assistantKey, client, sessions, assistantSettings, me, currentKey,
                                chatOpen, here, id,
                            )
                        },
                        onNew = { inbox.commands.tryEmit(ShellCommand.NewTab) },
                        onChatToTab = { id, chat -> switchTo(if (id == null) tabs.value.add(ChatPanes.single(chat)) else tabs.value.select(id).navigate(chat)) },
                        onTabArrived = { tab, index, same -> if (same) tabs.value = tabs.value.move(tab.id, index) else switchTo(tabs.value.add(tab.panes, index)) },
                        onTabLeft = { id -> tabs.value.close(id)?.let { tabs.value = it } },
                        onTornOff = {},
                        onPaneArrived = { chat, index -> switchTo(tabs.value.add(ChatPanes.single(chat), index)) },
                    )
                    // The focused pane follows where the shell stands.
                    LaunchedEffect(railPlace.value, paneAsk.intValue) {
                        // Work with no chat open shows the new-tab page, as a fresh tab does; People shows its page, which draws the chat it has open.
                        val want = if (space.value == Space.People && screen.value == Screen.Chat) TabPages.PEOPLE
                            else railPlace.value.ifEmpty { keyOf(space.value, currentKey.value, peopleKey.value, assistantKey.value) }
                        tabs.value = tabs.value.navigate(want.ifEmpty { "pick" })
                    }
                    PaneGrid(
                        panes = t.activeTab.panes,
                        onFocus = { id -> tabs.value = tabs.value.update { it.focus(id) } },
                        onResize = { node, index, delta -> tabs.value = tabs.value.update { it.resize(node, index, delta) } },
                        onDrop = { target, side, chat -> tabs.value = tabs.value.update { it.split(target, side, chat) } },
                        onClose = { id -> tabs.value.withoutPane(t.activeTab.id, id)?.let { tabs.value = it } },
                        modifier = Modifier.weight(1f),
                    ) { leaf ->
                        if (leaf.chat == "pick") {
                            NewTabPage(client, prefs, onOpenChat = openChat, onNewChatIn = { m, d -> prefs.lastMachineId = m; prefs.lastDirectory = d; newChat(currentKey, screen, space, chatOpen, railPlace, askedHere, paneAsk) })
                        } else {
                            page(leaf.chat)
                        }
                    }
                    NowPlayingStrip()
                }
            }
        } else {
            val drawer = rememberDrawerState(DrawerValue.Closed)
            val sideLock = remember { SideMenuLock() }
            CompositionLocalProvider(LocalSideMenuLock provides sideLock) {
                ModalNavigationDrawer(
                    drawerState = drawer,
                    gesturesEnabled = space.value.hasChats && screen.value == Screen.Chat,
                    drawerContent = {
                        ModalDrawerSheet {
                            Row { ServerSwitcher(client, prefs, container.servers, Modifier.weight(1f)); StopAllAgentsButton(client) }
                            NativeSessionsPane(client, "") { id ->
                                scope.launch { drawer.close() }
                                openChat(id)
                            }
                        }
                    },
                ) {
                    Column(Modifier.fillMaxSize()) {
                        Box(Modifier.weight(1f)) { page(null); AchievementToastHost(client, talking = { LiveTalks.active.value != null }) }
                        NowPlayingStrip()
                        // The bar shows at the root of a space, not inside a chat or a layer.
                        val root = screen.value == Screen.Chat && !(space.value == Space.Work && chatOpen.value)
                        if (root || screen.value == Screen.Settings) {
                            SpacesBar(
                                selected = space.value,
                                onSelect = { picked ->
                                    if (screen.value != Screen.Chat) returns.clear()
                                    onSpace(picked)
                                },
                                marks = marks,
                                settingsOn = screen.value == Screen.Settings,
                            )
                        }
                    }
                }
            }
        }
        InAppBannerHost(client, onOpen = { dive(it, null) })
        // The new-badge toast stands above the bottom bar: on the phone in the page's box, which ends at the bar.
        if (wide) AchievementToastHost(client, talking = { LiveTalks.active.value != null })
        taskOpen.value?.let { ref -> BackHandler { taskOpen.value = null }; TaskPage(client, ref, onOpenChat = { taskOpen.value = null; openChat(it) }, onBack = { taskOpen.value = null }) }
        RoundMiniHost()
        VideoMiniHost()
        // A share from another app: its sheet picks the chats it goes to.
        val shares by inbox.shares.collectAsState()
        shares.firstOrNull()?.let { share ->
            DisposableEffect(registry) {
                registry.activateShares()
                ShareDeactivator(registry)
            }
            IncomingShareSheet(client, registry, share, onDismiss = { inbox.finishShare(share.id) })
        }
        remember { UpdatePress() }.Sheet()
    } }
    } } }
}

/** [content] with the inbox as it stands ([rememberInboxModel]), in a scope of its own: its changes redraw [content] alone. */
@Composable
private fun InboxMarked(client: HappierClient, failures: InboxFailures, content: @Composable (InboxModel) -> Unit) =
    content(rememberInboxModel(client, client.inbox, failures))

/** The chats panel's edge: drag to resize, double tap for the usual width. */
@Composable
private fun PanelEdge(prefs: AppPrefs, panelWidth: MutableState<androidx.compose.ui.unit.Dp>) {
    val density = LocalDensity.current
    Box(
        Modifier.width(6.dp).fillMaxHeight()
            .pointerInput(Unit, PanelTapHandler(prefs, panelWidth))
            .draggable(
                rememberDraggableState { delta ->
                    setPanelWidth(panelWidth, panelWidth.value.value + with(density) { delta.toDp().value })
                },
                Orientation.Horizontal,
                onDragStopped = PanelWidthSaver(prefs, panelWidth),
            ),
    )
}

/**
 * What the shell shows for [key] (a pane's chat or page mount on a wide screen; null on a phone,
 * where the space and screen decide).
 */
@Composable
private fun ShellPage(
    container: AppContainer,
    client: HappierClient,
    key: String?,
    space: Space,
    screen: Screen,
    workKey: String,
    gameToOpen: Pair<String, Long>?,
    settingsStart: String?,
    onSpace: (Space) -> Unit,
    openLayer: (Screen) -> Unit,
    openChat: (String) -> Unit,
    onDive: (String, Long?) -> Unit,
    onBack: () -> Unit,
    peopleKey: MutableState<String?>,
    marks: Map<Space, SpaceMark>,
    failures: InboxFailures,
    onNewChat: () -> Unit,
    onOpenGame: (String) -> Unit,
    assistantKey: String? = null,
) {
    val prefs = container.prefs
    val shownScreen = when (key) {
        null -> screen
        TabPages.SETTINGS -> Screen.Settings
        TabPages.INBOX -> Screen.Inbox
        TabPages.SEARCH -> Screen.Search
        TabPages.FOLDERS -> Screen.Folders
        else -> Screen.Chat
    }
    val shownSpace = key?.let { k ->
        when (k) {
            TabPages.PEOPLE -> Space.People
            TabPages.ASSISTANTS -> Space.Assistants
            else -> TabPages.spaceOf(k) ?: Space.Work
        }
    } ?: space
    when (shownScreen) {
        Screen.Search -> SearchScreen(client, onBack = onBack, onOpen = onDive, onNewChatIn = { m, d -> prefs.lastMachineId = m; prefs.lastDirectory = d; onNewChat() })
        Screen.Folders -> FoldersScreen(client, prefs, onBack = onBack, onOpenChat = openChat, onNewChatIn = { m, d -> prefs.lastMachineId = m; prefs.lastDirectory = d; onNewChat() })
        Screen.Settings -> SettingsScreen(
            client, prefs, start = settingsStart, onBack = onBack, onLogout = container::logout,
            onAssistants = { onSpace(Space.Assistants) },
        )
        Screen.Inbox -> InboxScreen(client, failures, onOpen = openChat)
        Screen.Chat -> when (shownSpace) {
            Space.Work -> {
                val chat = key ?: workKey.takeIf { it.isNotEmpty() }
                if (chat == null) NativeSessionsPane(client, "", openChat)
                else Column { com.zenmerex.app.ui.assistants.AssistantChatBar(client, prefs, chat); WorkChat(chat, Modifier.weight(1f)) }
            }
            Space.Apps -> AppsScreen(marks, onOpen = onSpace, onSettings = { openLayer(Screen.Settings) }, settingsMark = settingsMark())
            Space.Notes -> NotesScreen(client, Modifier, onBack = { onSpace(Space.Apps) })
            Space.Movies -> MoviesScreen(client, onBack = { onSpace(Space.Apps) }, prefs = prefs)
            Space.Games -> GamesScreen(client, onBack = { onSpace(Space.Apps) }, open = gameToOpen, onOpenChat = openChat, prefs = prefs)
            Space.Memory -> MemoryScreen(client, prefs, onDive = onDive, onBack = { onSpace(Space.Apps) })
            Space.Plans -> PlansScreen(client, onBack = { onSpace(Space.Apps) }, onOpenChat = openChat)
            Space.Connectors -> ConnectorsScreen(client, onBack = { onSpace(Space.Apps) })
            Space.Assistants -> com.zenmerex.app.ui.assistants.AssistantsScreen(client, prefs, (key ?: assistantKey).orEmpty(), { openChat(it.id) })
            Space.People -> com.zenmerex.app.ui.people.PeopleSpace(client, prefs, peopleKey, onOpenGame)
            else -> Missing(shownSpace, shownSpace.label)
        }
    }
}

/** A place whose screen is not in the build yet: its name, nothing more. */
@Composable
private fun Missing(space: Space, title: String) {
    Box(Modifier.fillMaxSize()) {
        EmptyState(icon = space.icon, title = title)
    }
}
