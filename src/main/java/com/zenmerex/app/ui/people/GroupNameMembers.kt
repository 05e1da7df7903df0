/*
 * Renders the creator row, then assistant rows, then friend rows, putting a divider before every
 * row after the creator's. Profile and machines arrive as State objects read through delegates, so
 * a change to either recomposes the list. Only assistant rows can react to clicks, and only when
 * editable is true. A click passes the pick, the friends list and a machine-offline flag to
 * draft.edit.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

// Member list of the group name page: the creator, the own assistants and the chosen friends.
@Composable
internal fun ColumnScope.GroupNameMembers(
    client: HappierClient,
    draft: NewGroupDraft,
    members: GroupCreationMembers,
    friends: List<People.Person>,
    chosenIds: Set<String>,
    ownPicks: Map<String, OwnPick>,
    editable: Boolean,
    profileState: State<People.Profile?>,
    machinesState: State<Map<String, MachineInfo>>,
) {
    val profile by profileState
    val machines by machinesState

    @Composable
    fun assistantRow(own: OwnPick) {
        val assistant = own.assistant
        // The profile is looked up by session id and narrowed to the chosen friends. When it is
        // missing, the subtitle falls back to the fixed assistant text.
        val assistantProfile = draft.profiles[assistant.session.id]?.forChosenFriends(chosenIds)
        // Null when not editable, which also hides the trailing arrow.
        val onClick: (() -> Unit)? = if (editable) {
            {
                // A bot-backed assistant needs its machine online; otherwise the edit waits for it.
                val machineOffline =
                    (own.bot != null || OwnAssistants.botOf(client.accountSettings.value, assistant) != null) &&
                        machines[assistant.session.machineId]?.active != true
                // The flag is computed when the click happens, so it reads the machines value
                // current at that moment. A machine id absent from the map also counts as offline,
                // because the check is != true.
                draft.edit(own, friends, machineOffline)
            }
        } else {
            null
        }
        GroupCreationRowDivider()
        PersonLine(
            name = own.name,
            id = own.id,
            subtitle = assistantProfile?.groupCreationSummary() ?: "ваш ассистент",
            avatarSize = 40.dp,
            avatarColor = MaterialTheme.colorScheme.primary,
            onClick = onClick,
            subtitleMaxLines = 2,
            trailing = {
                if (onClick != null) {
                    Icon(
                        Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
        )
    }

    // The id is empty until the profile loads. This row has no click handler.
    PersonLine(
        name = "Вы",
        id = profile?.id ?: "",
        subtitle = "создатель",
        avatarSize = 40.dp,
        badge = { Icon(Icons.Outlined.Star, contentDescription = null) },
    )
    // The order follows members.assistants. Assistants without an entry in ownPicks are skipped.
    for (assistant in members.assistants) {
        ownPicks[assistant.session.id]?.let { assistantRow(it) }
    }
    for (person in friends) {
        GroupCreationRowDivider()
        // Friend rows have no click handler, and their subtitle comes from friendLine.
        PersonLine(
            name = person.name,
            id = person.id,
            subtitle = friendLine(person),
            avatarSize = 40.dp,
        )
    }
}
