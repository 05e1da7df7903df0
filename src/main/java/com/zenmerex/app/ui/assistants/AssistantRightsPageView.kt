/*
 * Renders one assistant's rights page, whose title, accent colour and body follow the current
 * rights destination. It collects the client's account, session, machine, user and name flows and
 * builds the list of places: personal chat, games, then one entry per team group. The page draws
 * the top bar, an optional scroll divider, a warning row for a place opened with an issue, and
 * then the content column. That column is given the same folder and issue state holders that the
 * folder sheet and issue sheet at the bottom read. Both holders are reset whenever the session id
 * changes.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantEngine
import com.zenmerex.app.core.assistants.AssistantWindows
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.SettingsPageColumn
import com.zenmerex.app.ui.common.tileFill
import kotlinx.serialization.json.JsonObject

/** Страница прав помощника: домашний экран, клетка, вопросы и отдельные места. */
@Composable
fun AssistantRightsPage(client: HappierClient, assistant: Assistants.Assistant, online: Boolean, navigation: RightsNavigation, onBack: () -> Unit, onModel: () -> Unit, onClose: (() -> Unit)? = null) {
    val session = assistant.session
    val accountSettings by client.accountSettings.collectAsState()
    val sessions by client.sessions.collectAsState()
    val machines by client.machines.collectAsState()
    val me by client.me.collectAsState()
    val names by client.names.collectAsState()

    // Can be null; the answer mode below then falls back to Off.
    val key = Assistants.avatarKey(session)
    // The host known for the session's machine wins; otherwise the host stored on the session is
    // used, and either may be null.
    val host = machines[session.machineId]?.host ?: session.host
    val expert = session.agent in AssistantEngine.PROVIDERS
    // Sandbox state exists only for agents listed as providers; for other agents it stays null, so
    // status-driven issues and folder controls are absent.
    val sandboxState = if (expert) {
        rememberAssistantSandbox(client, session, online)
    } else {
        null
    }
    // Recomputed only when the sandbox status changes; a null status is passed through when there
    // is no sandbox.
    val issues = remember(sandboxState?.status) {
        RightsIssue.from(sandboxState?.status)
    }
    // Rebuilt only when one of these five inputs changes; each group becomes a violet place whose
    // id comes from the group id.
    val teamPlaces = remember(accountSettings, sessions, assistant, me, names) {
        teamGroupsOf(accountSettings, sessions.values, assistant).map { group ->
            val name = People.chatName(group, me?.id, names)
            RightsPlace(
                AssistantWindows.groupPlace(group.id),
                "Группа «$name»",
                Icons.Outlined.Groups,
                Hue.Violet,
                groupWindowsWords(group.id, assistant.name),
                name,
            )
        }
    }
    // The personal chat is first and is the only place with a null id, followed by games with id
    // "game", then the groups.
    val places = buildList {
        add(RightsPlace(null, "Личный чат", Icons.AutoMirrored.Outlined.Chat, Hue.Blue))
        add(RightsPlace("game", "Игры", Icons.Outlined.SportsEsports, Hue.Orange, gameWindowsWords(assistant.name)))
        addAll(teamPlaces)
    }
    val destination = navigation.destination
    val place = destination as? RightsDestination.Place
    // Null when no place matches the id, for example a group that no longer exists; the title then
    // falls back to "Место".
    val selected = place?.let { id -> places.firstOrNull { it.id == id.id } }
    val title = when (destination) {
        RightsDestination.Home -> AssistantPage.Rights.title
        RightsDestination.Cage -> "Клетка"
        RightsDestination.Attention -> "Требует внимания"
        RightsDestination.Questions -> "Когда спрашивает"
        is RightsDestination.Place -> selected?.title ?: "Место"
    }
    // У каждого экрана своя прокрутка.
    val rightsListState = key(destination) { rememberScrollState() }
    // The selected place's hue wins; the questions screen uses pink; every other screen has no
    // accent, so the bar is plain and no divider is drawn.
    val line = selected?.hue
        ?: if (destination == RightsDestination.Questions) Hue.Pink else null
    PageBar(
        title,
        if (onClose != null && destination == RightsDestination.Home) {
            null
        } else {
            onBack
        },
        line?.let { hue -> Modifier.background(tileFill(hue.color())) } ?: Modifier,
        true,
    ) {
        if (onClose != null) {
            IconButton(onClick = onClose) {
                Icon(Icons.Outlined.Close, contentDescription = "Закрыть")
            }
        }
    }
    // The 2 dp accent stripe appears only after the list has scrolled away from the top.
    if (line != null && rightsListState.value > 0) {
        Row(Modifier.fillMaxWidth().height(2.dp).background(line.color())) { }
    }
    // Keyed on the session id, so switching assistants closes any open sheet.
    val openFoldersState = remember(session.id) { mutableStateOf(false) }
    var openFolders by openFoldersState
    val openIssueState = remember(session.id) { mutableStateOf<RightsIssue?>(null) }
    var openIssue by openIssueState
    val answerMode = key?.let { Assistants.answerModeOf(accountSettings, it) }
        ?: Assistants.AnswerMode.Off
    if (place != null && place.issue != null) {
        Group(modifier = Modifier.padding(horizontal = 16.dp)) {
            WarningActionRow(navigation)
        }
    }
    SettingsPageColumn(scroll = rightsListState) {
        rightsPageContent(
            destination, session.machineId != null, online, sandboxState, issues, host.orEmpty(), navigation, places, key,
            rememberUpdatedState(accountSettings ?: JsonObject(emptyMap())), client, session, answerMode, openFoldersState, selected, assistant, openIssueState,
        )
    }
    if (openFolders) {
        RightsPathSheet(
            client,
            session,
            places,
            sandboxState?.status?.folderControls == true,
        ) { openFolders = false }
    }
    openIssue?.let { item ->
        // «личка» — личный чат, у его места нет id.
        val itemPlace = places.firstOrNull {
            // A place like "группа 7" becomes id "group:7", while "личка" becomes null and matches
            // the personal chat. The takeIf stops a missing place from matching the personal chat
            // the same way.
            it.id == item.where?.takeUnless { where -> where == "личка" }?.replaceFirst("группа ", "group:")
        }?.takeIf { item.where != null }
        val itemTitle = itemPlace?.title ?: rightsIssuePlace(item.where)
        // Checked in order: the model action wins, then cage or computer issues, then folder or
        // module issues with a known place; otherwise the sheet has no action. Each action clears
        // the open issue first.
        val action: (() -> Unit)? = when {
            item.needsModel -> {
                {
                    openIssue = null
                    onModel()
                }
            }
            item.kind == RightsIssue.Kind.Cage || item.kind == RightsIssue.Kind.Computer -> {
                {
                    openIssue = null
                    navigation.open(RightsDestination.Cage)
                }
            }
            itemPlace != null && (item.kind == RightsIssue.Kind.Folder || item.kind == RightsIssue.Kind.Module) -> {
                {
                    openIssue = null
                    navigation.open(RightsDestination.Place(itemPlace.id, item))
                }
            }
            else -> null
        }
        RightsIssueSheet(
            item,
            itemTitle,
            if (item.needsLogin) "happier mcp login <адрес модуля>" else null,
            host,
            sandboxState,
            { openIssue = null },
            action,
        )
    }
}
