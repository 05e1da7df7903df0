/*
 * Applies each ShellCommand collected from a flow to the shell's navigation state. It keeps no
 * state of its own: every command reads and writes the Compose states and snapshot lists passed to
 * its constructor, which it shares with the rest of the shell. The work is handed to helpers such
 * as layer, show, newTab, showTab, dropTab, stepBack and travel. A flow calls emit for one value
 * at a time, so commands take effect in the order they arrive.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

/**
 * past and ahead act as stacks whose top is their last element. Forward removes from the end of
 * ahead and appends to the end of past.
 */
internal class ShellCommandCollector(
    private val ahead: SnapshotStateList<Place>,
    private val past: SnapshotStateList<Place>,
    private val currentKey: MutableState<String>,
    private val screen: MutableState<Screen>,
    private val space: MutableState<Space>,
    private val chatOpen: MutableState<Boolean>,
    private val railPlace: MutableState<String>,
    private val askedHere: MutableState<Boolean>,
    private val paneAsk: MutableIntState,
    private val returns: SnapshotStateList<Return>,
    private val tabsFollow: Boolean,
    private val peopleKey: MutableState<String?>,
    private val assistantKey: MutableState<String?>,
    private val settingsStart: MutableState<String?>,
    private val panelVisible: MutableState<Boolean>,
    private val tabs: MutableState<ChatTabs>,
    private val pasts: MutableMap<Int, Pair<List<Place>, List<Place>>>,
    private val inbox: ShellInbox,
    private val client: HappierClient,
    private val sessions: State<Map<String, SessionInfo>>,
    private val assistantSettings: State<JsonObject?>,
    private val me: State<People.Profile?>,
    private val here: MutableState<Place>,
    private val travelling: MutableState<Boolean>,
    private val controllerSession: State<String?>,
) : FlowCollector<ShellCommand> {
    override suspend fun emit(value: ShellCommand) {
        when (value) {
            // NewChat calls newChat directly instead of going through layer, unlike Search,
            // Settings, Folders and Inbox.
            ShellCommand.NewChat -> newChat(currentKey, screen, space, chatOpen, railPlace, askedHere, paneAsk)
            // Each layer command passes layer the same states and differs only in the block, which
            // picks the screen to show.
            ShellCommand.Search -> layer(
                returns, screen, tabsFollow, space, chatOpen, currentKey,
                peopleKey, assistantKey, settingsStart,
            ) {
                show(
                    screen, space, railPlace, askedHere, paneAsk,
                    Screen.Search,
                )
            }
            ShellCommand.Settings -> layer(
                returns, screen, tabsFollow, space, chatOpen, currentKey,
                peopleKey, assistantKey, settingsStart,
            ) {
                // settingsStart is cleared before Settings is shown, so a start value left by an
                // earlier opening does not carry over into this one.
                setSettingsStart(settingsStart, null)
                show(
                    screen, space, railPlace, askedHere, paneAsk,
                    Screen.Settings,
                )
            }
            // Folders and Inbox push and back like any other
            // layer.
            ShellCommand.Folders -> layer(
                returns, screen, tabsFollow, space, chatOpen, currentKey,
                peopleKey, assistantKey, settingsStart,
            ) {
                show(
                    screen, space, railPlace, askedHere, paneAsk,
                    Screen.Folders,
                )
            }
            ShellCommand.Inbox -> layer(
                returns, screen, tabsFollow, space, chatOpen, currentKey,
                peopleKey, assistantKey, settingsStart,
            ) {
                show(
                    screen, space, railPlace, askedHere, paneAsk,
                    Screen.Inbox,
                )
            }
            ShellCommand.TogglePanel -> {
                // Reads the current visibility and writes back its negation, so repeated commands
                // alternate between shown and hidden.
                setPanelVisible(panelVisible, !isPanelVisible(panelVisible))
            }
            ShellCommand.NewTab -> newTab(
                space, tabs, pasts, past, ahead, inbox, railPlace,
                settingsStart,
                screen, askedHere, paneAsk, peopleKey, assistantKey,
                client, sessions, assistantSettings, me, currentKey,
                chatOpen, here,
            )
            // With one tab or none there is no other tab to move to, so showTab is skipped. The
            // target comes from step on the tabs value as it is read at this moment.
            ShellCommand.NextTab ->
                if (tabsValue(tabs).tabs.size > 1) showTab(
                    pasts, past, ahead, inbox, tabs, railPlace,
                    settingsStart, screen, space,
                    askedHere, paneAsk, peopleKey, assistantKey, client, sessions,
                    assistantSettings, me,
                    currentKey, chatOpen, here,
                    tabsValue(tabs).step(1),
                )
            ShellCommand.PreviousTab ->
                if (tabsValue(tabs).tabs.size > 1) showTab(
                    pasts, past, ahead, inbox, tabs, railPlace,
                    settingsStart, screen, space,
                    askedHere, paneAsk, peopleKey, assistantKey, client, sessions,
                    assistantSettings, me,
                    currentKey, chatOpen, here,
                    tabsValue(tabs).step(-1),
                )
            // Always closes the tab that is active when the command arrives, read from tabs at
            // that moment.
            ShellCommand.CloseTab -> dropTab(
                pasts, past, ahead, inbox, tabs, space,
                railPlace, settingsStart,
                screen, askedHere, paneAsk, peopleKey, assistantKey,
                client, sessions, assistantSettings, me,
                currentKey, chatOpen, here, tabsValue(tabs).activeTab.id,
            )
            // Back / forward step through the places you have
            // opened, like a browser's history.
            ShellCommand.Back ->
                stepBack(past, ahead, here, travelling, railPlace, screen, currentKey, space, peopleKey, assistantKey)
            // Nothing happens when ahead is empty. Otherwise the current place is appended to past
            // before the last entry of ahead is removed and passed to travel, so Back can return
            // to it. For example, past [A], here B, ahead [C] becomes past [A, B] and ahead [],
            // and travel receives C.
            ShellCommand.Forward -> if (ahead.isNotEmpty()) {
                past += hereValue(here)
                travel(
                    travelling, railPlace, screen, currentKey, space,
                    peopleKey, assistantKey,
                    ahead.removeAt(ahead.lastIndex),
                )
            }
            // Step between the unarchived work sessions, in
            // descending order, wrapping around. An open
            // controller session steps from itself.
            ShellCommand.NextChat, ShellCommand.PreviousChat -> {
                // The candidates are the unarchived sessions that pass isWork, ordered by
                // sessionOrderDescending.
                val ids = sessionsValue(sessions).values
                    .filter { !it.inArchive && isWork(it) }
                    .sortedWith(sessionOrderDescending())
                    .map { it.id }
                if (ids.isNotEmpty()) {
                    val step = if (value == ShellCommand.NextChat) 1 else -1
                    // When the starting id is not among the candidates, such as an archived or
                    // non-work session, indexOf returns -1.
                    val index = ids.indexOf(
                        controllerSessionValue(controllerSession)
                            ?: currentKeyValue(currentKey)
                    )
                    // An unknown start opens the first id. Otherwise adding ids.size keeps the
                    // result non-negative after Kotlin's % on a negative number. With three ids,
                    // index 0 and step -1 give (-1 + 3) % 3 = 2, and index 2 and step 1 give 0.
                    val target = if (index < 0) 0
                        else ((index + step) % ids.size + ids.size) % ids.size
                    openWorkChat(currentKey, screen, space, chatOpen, railPlace, askedHere, paneAsk, ids[target])
                }
            }
        }
    }
}
