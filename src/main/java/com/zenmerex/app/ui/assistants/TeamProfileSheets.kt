/*
 * Edits an assistant's per-group profile through one shared page state. A summary card opens the
 * answers or history page, and each page's confirm hands back a copied profile and returns to the
 * summary. The joining sheet keeps that profile as a local draft, seeded from the effective
 * profile for its chat, and passes it on only with «Добавить». The groups sheet holds no draft: it
 * reads each profile from the account settings, writes every edit back into them and then pushes
 * it to the assistant's machine.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.NavRow
import kotlinx.coroutines.launch

/**
 * Horizontal inset shared by the summary column, both subpages and the add button, so their edges
 * line up.
 */
private val INSET = 20.dp

/**
 * The pages of one group profile: the summary (whom it answers, what it reads) and the
 * [GroupAssistantAnswers] / [GroupAssistantHistory] pages it opens; [onChange] gets each applied edit.
 */
@Composable
internal fun ColumnScope.TeamProfilePages(
    assistantName: String,
    profile: TeamProfiles.Profile,
    peers: List<TeamPeer>,
    page: MutableState<GroupAssistantPage>,
    onChange: (TeamProfiles.Profile) -> Unit,
) {
    // Both subpages get this as their back action, and each confirm calls it after onChange, so an
    // applied edit always lands on the summary again.
    val summary = { page.value = GroupAssistantPage.Summary }
    when (page.value) {
        // Only answers and its whitelist are replaced; copy carries every other field of the
        // profile over unchanged.
        GroupAssistantPage.Answers -> GroupAssistantAnswers(profile, peers, INSET, summary) { answers, whitelist ->
            onChange(profile.copy(answers = answers, answersWhitelist = whitelist))
            summary()
        }
        // The history page replaces sees, window and the sees whitelist together, leaving the
        // answer fields as they were.
        GroupAssistantPage.History -> GroupAssistantHistory(assistantName, profile, peers, INSET, summary) { sees, window, whitelist ->
            onChange(profile.copy(sees = sees, window = window, seesWhitelist = whitelist))
            summary()
        }
        else -> Column(Modifier.padding(horizontal = INSET)) {
            // Any page value other than Answers or History, Summary included, shows this card.
            GroupSettingCard {
                NavRow("Кому отвечает", value = groupTitle(profile.answers), onClick = { page.value = GroupAssistantPage.Answers })
                SettingDivider()
                NavRow("Какие сообщения получает", value = groupTitle(profile.sees), onClick = { page.value = GroupAssistantPage.History })
            }
        }
    }
}

/**
 * The group profile of an assistant that joins a group ([where] names it): edited here, handed to
 * [join]'s onAdd with «Добавить». Nothing is saved by the sheet itself.
 */
@Composable
internal fun TeamProfileSheet(
    client: HappierClient,
    assistant: Assistants.Assistant,
    chat: String?,
    where: String?,
    join: TeamJoin,
    onDismiss: () -> Unit,
) {
    val settings by client.accountSettings.collectAsState()
    val key = Assistants.avatarKey(assistant.session)
    // Keyed only by the session id, so later changes to settings never overwrite the draft; with
    // no avatar key the draft starts as a default Profile.
    var profile by remember(assistant.session.id) {
        mutableStateOf(key?.let { TeamProfiles.effective(settings, it, chat) } ?: TeamProfiles.Profile())
    }
    // A different assistant session starts again on the summary page.
    val page = remember(assistant.session.id) { mutableStateOf(GroupAssistantPage.Summary) }
    AdaptiveSheet(onDismiss) {
        // Title and hints show only on the summary, so a subpage shows just its own content.
        if (page.value == GroupAssistantPage.Summary) {
            Column(Modifier.padding(horizontal = INSET).padding(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                AssistantSheetTitle(assistant, assistant.name)
                where?.let { Hint("В группе $it") }
                if (join.willWait) Hint("Ассистент будет добавлен, когда его компьютер появится в сети.")
            }
        }
        TeamProfilePages(assistant.name, profile, join.peers, page) { profile = it }
        if (page.value == GroupAssistantPage.Summary) {
            GroupSettingButton("Добавить", INSET, Modifier.padding(top = 16.dp, bottom = 16.dp), true) { join.onAdd(profile) }
        }
    }
}

/**
 * The groups the assistant takes part in, each with whom it answers and what it reads there; an
 * edit is saved to the account settings and told to the assistant's computer.
 */
@Composable
fun TeamContextsSheet(client: HappierClient, assistant: Assistants.Assistant, onDismiss: () -> Unit) {
    val settings by client.accountSettings.collectAsState()
    val sessions by client.sessions.collectAsState()
    val me by client.me.collectAsState()
    val names by client.names.collectAsState()
    val key = Assistants.avatarKey(assistant.session)
    val groups = teamGroupsOf(settings, sessions.values, assistant)
    // Holds the chat id of the group being edited; null shows the list of groups.
    var open by remember { mutableStateOf<String?>(null) }
    val page = remember { mutableStateOf(GroupAssistantPage.Summary) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // While a group is open, dismissing goes back to the list and resets its page instead of
    // closing the sheet.
    AdaptiveSheet(onDismiss = { if (open != null) { open = null; page.value = GroupAssistantPage.Summary } else onDismiss() }) {
        Column(Modifier.padding(horizontal = INSET).padding(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            AssistantSheetTitle(assistant, "В группах · ${assistant.name}")
            error?.let { AppText("Не сохранилось: $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
        val chat = open
        // If the open id matches no group, or the assistant has no avatar key, the branch below
        // falls through to the empty hint or the list.
        val group = groups.firstOrNull { it.id == chat }
        if (chat != null && group != null && key != null) {
            // The current user is left out of the peers; a blank member name falls back to the
            // names map, then to the raw id.
            val peers = People.members(group.metadata).filter { it.id != me?.id }.map { TeamPeer(it.id, it.name.ifBlank { names[it.id] ?: it.id }) }
            // The profile is read from settings on each recomposition, so a saved edit shows only
            // once accountSettings emits the new value.
            TeamProfilePages(assistant.name, TeamProfiles.effective(settings, key, chat), peers, page) { edited ->
                error = null
                // Inside runCatching the push runs only after the settings update returned, and a
                // throw from either step becomes the error text.
                scope.launch {
                    runCatching {
                        // The edit is stamped with the current wall-clock time in milliseconds.
                        client.updateAccountSettings { TeamProfiles.with(it, key, chat, edited, System.currentTimeMillis()) }
                        client.pushTeamProfile(assistant.session.machineId, key, chat)
                    }.onFailure { error = ErrorText.of(it, "нет связи") }
                }
            }
        } else if (groups.isEmpty()) {
            Hint("Ассистента пока нет ни в одной группе", Modifier.padding(horizontal = INSET))
        } else Column(Modifier.padding(horizontal = INSET).padding(bottom = 16.dp)) {
            GroupSettingCard {
                groups.forEachIndexed { i, g ->
                    if (i > 0) SettingDivider()
                    // Without an avatar key every row shows the titles of a default profile.
                    val profile = key?.let { TeamProfiles.effective(settings, it, g.id) } ?: TeamProfiles.Profile()
                    // Tapping a row opens that group on its summary page, even if another page was
                    // last shown.
                    NavRow(
                        People.chatName(g, me?.id, names),
                        subtitle = groupTitle(profile.answers) + " · " + groupTitle(profile.sees),
                        onClick = { open = g.id; page.value = GroupAssistantPage.Summary },
                    )
                }
            }
        }
    }
}
