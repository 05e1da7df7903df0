package com.zenmerex.app.ui.shell

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.plans.PlanScheduleRequest

import kotlinx.serialization.json.JsonObject

// The shell's navigation steps. Each takes the state handles it changes, so the collectors and
// actions of this package (ShellCommandCollector, StepBackAction, AchievementAskCollector ...)
// and AndroidShell run the same steps on the same state.

/** The chats panel's usual width, in dp; a double tap on its edge goes back to it. */
internal const val PanelUsual = 300f

/** The page mount that shows [screen] in a pane; null for the space's own content. */
internal fun pageOf(screen: Screen): String? = when (screen) {
    Screen.Chat -> null
    Screen.Settings -> TabPages.SETTINGS
    Screen.Inbox -> TabPages.INBOX
    Screen.Search -> TabPages.SEARCH
    Screen.Folders -> TabPages.FOLDERS
}

/** The key a space shows: its chat, or its page mount. */
internal fun keyOf(space: Space, currentKey: String, peopleKey: String?, assistantKey: String?): String = when (space) {
    Space.Work -> currentKey
    Space.People -> peopleKey ?: TabPages.PEOPLE
    Space.Assistants -> assistantKey ?: TabPages.ASSISTANTS
    else -> TabPages.of(space) ?: ""
}

/** Goes to [value]'s own screen. */
internal fun selectSpace(space: MutableState<Space>, screen: MutableState<Screen>, value: Space) {
    space.value = value
    screen.value = Screen.Chat
}

/** Shows [target] over the current space, asking the focused pane to take it. */
internal fun show(
    screen: MutableState<Screen>,
    space: MutableState<Space>,
    railPlace: MutableState<String>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    target: Screen,
) {
    screen.value = target
    railPlace.value = pageOf(target) ?: TabPages.of(space.value) ?: ""
    askedHere.value = true
    paneAsk.intValue++
}

internal fun setSettingsStart(settingsStart: MutableState<String?>, page: String?) {
    settingsStart.value = page
}

private fun spot(
    screen: MutableState<Screen>,
    space: MutableState<Space>,
    chatOpen: MutableState<Boolean>,
    currentKey: MutableState<String>,
    peopleKey: MutableState<String?>,
    assistantKey: MutableState<String?>,
    settingsStart: MutableState<String?>,
) = Spot(
    space.value, screen.value, chatOpen.value, currentKey.value, peopleKey.value, assistantKey.value,
    settingsStart.value,
)

private fun restore(
    to: Spot,
    screen: MutableState<Screen>,
    space: MutableState<Space>,
    chatOpen: MutableState<Boolean>,
    currentKey: MutableState<String>,
    peopleKey: MutableState<String?>,
    assistantKey: MutableState<String?>,
    settingsStart: MutableState<String?>,
) {
    space.value = to.space
    screen.value = to.screen
    chatOpen.value = to.chatOpen
    currentKey.value = to.workKey
    peopleKey.value = to.peopleKey
    assistantKey.value = to.assistantKey
    settingsStart.value = to.settingsStart
}

/**
 * Runs [change] as a layer over where the user stands: when the visible state changes, a
 * [Return] hop remembers the way back ([closeLayer]). [wide] compares views as the wide layout
 * shows them.
 */
internal fun layer(
    returns: SnapshotStateList<Return>,
    screen: MutableState<Screen>,
    wide: Boolean,
    space: MutableState<Space>,
    chatOpen: MutableState<Boolean>,
    currentKey: MutableState<String>,
    peopleKey: MutableState<String?>,
    assistantKey: MutableState<String?>,
    settingsStart: MutableState<String?>,
    outside: Boolean = false,
    change: () -> Unit,
) {
    val from = spot(screen, space, chatOpen, currentKey, peopleKey, assistantKey, settingsStart)
    change()
    val to = spot(screen, space, chatOpen, currentKey, peopleKey, assistantKey, settingsStart)
    if (from.view(wide) == to.view(wide)) return
    // Reopening a layer that is already open replaces its hop instead of stacking another.
    returns.removeAll { it.from.view(wide) == to.view(wide) }
    returns += Return(to = from, from = to, outside = outside)
}

/** A [layer] asked for from outside the shell's own controls (achievements, plans links). */
internal fun jump(
    returns: SnapshotStateList<Return>,
    space: MutableState<Space>,
    screen: MutableState<Screen>,
    chatOpen: MutableState<Boolean>,
    currentKey: MutableState<String>,
    peopleKey: MutableState<String?>,
    assistantKey: MutableState<String?>,
    settingsStart: MutableState<String?>,
    wide: Boolean,
    change: () -> Unit,
) = layer(returns, screen, wide, space, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, true, change)

/**
 * Closes the top layer when it is what the user sees: back to where it was opened from. The hop
 * taken, or null when no layer is showing.
 */
internal fun closeLayer(
    returns: SnapshotStateList<Return>,
    screen: MutableState<Screen>,
    wide: Boolean,
    space: MutableState<Space>,
    chatOpen: MutableState<Boolean>,
    currentKey: MutableState<String>,
    peopleKey: MutableState<String?>,
    assistantKey: MutableState<String?>,
    settingsStart: MutableState<String?>,
): Return? {
    val here = spot(screen, space, chatOpen, currentKey, peopleKey, assistantKey, settingsStart)
    val hop = returns.lastOrNull() ?: return null
    returns.removeAt(returns.lastIndex)
    // A hop whose layer was left another way is dropped; the next one may still match.
    if (hop.from.view(wide) != here.view(wide)) {
        return closeLayer(returns, screen, wide, space, chatOpen, currentKey, peopleKey, assistantKey, settingsStart)
    }
    restore(hop.to, screen, space, chatOpen, currentKey, peopleKey, assistantKey, settingsStart)
    return hop
}

internal fun showGame(
    gameToOpen: MutableState<Pair<String, Long>?>,
    space: MutableState<Space>,
    screen: MutableState<Screen>,
    id: String,
) {
    // The stamp makes the same game open again when asked twice.
    gameToOpen.value = id to System.nanoTime()
    selectSpace(space, screen, Space.Games)
}

internal fun showPlans(
    plansRequest: MutableState<PlanScheduleRequest?>,
    space: MutableState<Space>,
    screen: MutableState<Screen>,
    request: PlanScheduleRequest,
) {
    plansRequest.value = request
    selectSpace(space, screen, Space.Plans)
}

/** Opens a new Work chat. */
internal fun newChat(
    currentKey: MutableState<String>,
    screen: MutableState<Screen>,
    space: MutableState<Space>,
    chatOpen: MutableState<Boolean>,
    railPlace: MutableState<String>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
) = openWorkChat(currentKey, screen, space, chatOpen, railPlace, askedHere, paneAsk, "new")

/** Opens the Work chat [id]. */
internal fun openWorkChat(
    currentKey: MutableState<String>,
    screen: MutableState<Screen>,
    space: MutableState<Space>,
    chatOpen: MutableState<Boolean>,
    railPlace: MutableState<String>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    id: String,
) {
    space.value = Space.Work
    currentKey.value = id
    chatOpen.value = true
    show(screen, space, railPlace, askedHere, paneAsk, Screen.Chat)
    railPlace.value = id
}

/** Goes to [place] without recording the step (Back and Forward do the recording). */
internal fun travel(
    travelling: MutableState<Boolean>,
    railPlace: MutableState<String>,
    screen: MutableState<Screen>,
    currentKey: MutableState<String>,
    space: MutableState<Space>,
    peopleKey: MutableState<String?>,
    assistantKey: MutableState<String?>,
    place: Place,
) {
    travelling.value = true
    space.value = place.space
    screen.value = place.screen
    when (place.space) {
        Space.Work -> currentKey.value = place.chat ?: place.key
        Space.People -> peopleKey.value = place.key.takeIf { it != TabPages.PEOPLE }
        Space.Assistants -> assistantKey.value = place.key.takeIf { it != TabPages.ASSISTANTS }
        else -> {}
    }
    railPlace.value = pageOf(place.screen) ?: place.key
}

/** Back: the place before this one; this one goes to the ahead list for Forward. */
internal fun stepBack(
    past: SnapshotStateList<Place>,
    ahead: SnapshotStateList<Place>,
    here: MutableState<Place>,
    travelling: MutableState<Boolean>,
    railPlace: MutableState<String>,
    screen: MutableState<Screen>,
    currentKey: MutableState<String>,
    space: MutableState<Space>,
    peopleKey: MutableState<String?>,
    assistantKey: MutableState<String?>,
) {
    if (past.isEmpty()) return
    ahead += hereValue(here)
    travel(travelling, railPlace, screen, currentKey, space, peopleKey, assistantKey, past.removeAt(past.lastIndex))
}

/** Records a move to [place] in the history, unless Back or Forward made it. */
internal fun record(
    past: SnapshotStateList<Place>,
    ahead: SnapshotStateList<Place>,
    here: MutableState<Place>,
    travelling: MutableState<Boolean>,
    place: Place,
) {
    if (place == here.value) return
    if (travelling.value) {
        travelling.value = false
    } else {
        past += here.value
        ahead.clear()
        // History keeps the last 50 places.
        while (past.size > 50) past.removeAt(0)
    }
    here.value = place
}

/** Saves this tab's history and makes [next] the shown tab with its own. */
internal fun showTab(
    pasts: MutableMap<Int, Pair<List<Place>, List<Place>>>,
    past: SnapshotStateList<Place>,
    ahead: SnapshotStateList<Place>,
    inbox: ShellInbox,
    tabs: MutableState<ChatTabs>,
    railPlace: MutableState<String>,
    settingsStart: MutableState<String?>,
    screen: MutableState<Screen>,
    space: MutableState<Space>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    peopleKey: MutableState<String?>,
    assistantKey: MutableState<String?>,
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>,
    assistantSettings: State<JsonObject?>,
    me: State<People.Profile?>,
    currentKey: MutableState<String>,
    chatOpen: MutableState<Boolean>,
    here: MutableState<Place>,
    next: ChatTabs,
) {
    pasts[tabs.value.activeTab.id] = past.toList() to ahead.toList()
    tabs.value = next
    inbox.tabCount.value = next.tabs.size
    val (back, forward) = pasts[next.activeTab.id] ?: (emptyList<Place>() to emptyList())
    past.clear(); past += back
    ahead.clear(); ahead += forward
    // The tab's focused pane decides where the shell stands.
    val chat = next.activeTab.panes.focusedLeaf.chat
    val page = TabPages.spaceOf(chat)
    when {
        chat == TabPages.SETTINGS -> { setSettingsStart(settingsStart, null); show(screen, space, railPlace, askedHere, paneAsk, Screen.Settings) }
        chat == TabPages.INBOX -> show(screen, space, railPlace, askedHere, paneAsk, Screen.Inbox)
        chat == TabPages.SEARCH -> show(screen, space, railPlace, askedHere, paneAsk, Screen.Search)
        chat == TabPages.FOLDERS -> show(screen, space, railPlace, askedHere, paneAsk, Screen.Folders)
        chat == TabPages.PEOPLE -> selectSpace(space, screen, Space.People)
        chat == TabPages.ASSISTANTS -> selectSpace(space, screen, Space.Assistants)
        page != null -> selectSpace(space, screen, page)
        else -> {
            val session = sessions.value[chat]
            when {
                session != null && Assistants.isAssistant(session) -> {
                    assistantKey.value = chat; selectSpace(space, screen, Space.Assistants)
                }
                session != null && !Assistants.isWork(session) -> {
                    peopleKey.value = chat; selectSpace(space, screen, Space.People)
                }
                else -> {
                    currentKey.value = chat; chatOpen.value = true; selectSpace(space, screen, Space.Work)
                }
            }
        }
    }
    railPlace.value = chat
    here.value = Place(screen.value, chat, space.value, chat.takeUnless { TabPages.isPage(it) })
}

/** Opens a new tab on the picker page. */
internal fun newTab(
    space: MutableState<Space>,
    tabs: MutableState<ChatTabs>,
    pasts: MutableMap<Int, Pair<List<Place>, List<Place>>>,
    past: SnapshotStateList<Place>,
    ahead: SnapshotStateList<Place>,
    inbox: ShellInbox,
    railPlace: MutableState<String>,
    settingsStart: MutableState<String?>,
    screen: MutableState<Screen>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    peopleKey: MutableState<String?>,
    assistantKey: MutableState<String?>,
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>,
    assistantSettings: State<JsonObject?>,
    me: State<People.Profile?>,
    currentKey: MutableState<String>,
    chatOpen: MutableState<Boolean>,
    here: MutableState<Place>,
) = showTab(
    pasts, past, ahead, inbox, tabs, railPlace, settingsStart, screen, space, askedHere, paneAsk,
    peopleKey, assistantKey, client, sessions, assistantSettings, me, currentKey, chatOpen, here,
    tabsValue(tabs).add(ChatPanes.single("pick")),
)

/** Closes tab [id]; the last tab is kept and goes back to the picker. */
internal fun dropTab(
    pasts: MutableMap<Int, Pair<List<Place>, List<Place>>>,
    past: SnapshotStateList<Place>,
    ahead: SnapshotStateList<Place>,
    inbox: ShellInbox,
    tabs: MutableState<ChatTabs>,
    space: MutableState<Space>,
    railPlace: MutableState<String>,
    settingsStart: MutableState<String?>,
    screen: MutableState<Screen>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    peopleKey: MutableState<String?>,
    assistantKey: MutableState<String?>,
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>,
    assistantSettings: State<JsonObject?>,
    me: State<People.Profile?>,
    currentKey: MutableState<String>,
    chatOpen: MutableState<Boolean>,
    here: MutableState<Place>,
    id: Int,
) {
    val closed = tabsValue(tabs).close(id)
    // Closing the last tab leaves a fresh picker tab with no history.
    if (closed == null) { past.clear(); ahead.clear(); pasts.clear() }
    showTab(
        pasts, past, ahead, inbox, tabs, railPlace, settingsStart, screen, space, askedHere, paneAsk,
        peopleKey, assistantKey, client, sessions, assistantSettings, me, currentKey, chatOpen, here,
        closed ?: ChatTabs.single("pick"),
    )
    // showTab saved the closed tab's history under its id when it was the shown one.
    if (closed != null) pasts.remove(id)
}

internal fun setPanelVisible(panelVisible: MutableState<Boolean>, visible: Boolean) {
    panelVisible.value = visible
}

internal fun isPanelVisible(panelVisible: MutableState<Boolean>): Boolean = panelVisible.value

/** Sets the chats panel's width, [width] in dp, kept between 220 and 520. */
internal fun setPanelWidth(panelWidth: MutableState<Dp>, width: Float) {
    panelWidth.value = width.coerceIn(220f, 520f).dp
}

internal fun panelWidthValue(panelWidth: MutableState<Dp>): Float = panelWidth.value.value

internal fun tabsValue(tabs: MutableState<ChatTabs>): ChatTabs = tabs.value

internal fun hereValue(here: MutableState<Place>): Place = here.value

internal fun sessionsValue(sessions: State<Map<String, SessionInfo>>): Map<String, SessionInfo> = sessions.value

internal fun currentKeyValue(currentKey: MutableState<String>): String = currentKey.value

internal fun controllerSessionValue(controllerSession: State<String?>): String? = controllerSession.value

internal fun sessionOrderDescending(): Comparator<SessionInfo> = SessionsByLastActivityDescending()

internal fun isWork(session: SessionInfo): Boolean = Assistants.isWork(session)
