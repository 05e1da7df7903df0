/*
 * Renders the picker rows for choosing one's own assistants as group members, plus a compact chip
 * for a chosen member. For each pick, membersPickerRows resolves a configured variant and derives
 * the flags already-in-group, sealable, online, selected and toggleable. PersonLine uses these
 * flags to pick the subtitle, colour, enabled state, trailing remove button and optional configure
 * button. Clicks go to openEditor or toggleId, either directly or through the two private action
 * helpers. MemberChip shows an avatar with the first word of the name, and the whole chip calls
 * onRemove.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextButton

@Composable
internal fun ColumnScope.membersPickerRows(
    picks: List<OwnPick>,
    configuredBySession: Map<String, OwnPick>,
    existingIds: Set<String>,
    selectedIds: List<String>,
    draft: NewGroupDraft?,
    chosenFriends: Set<String>,
    busy: Boolean,
    people: List<People.Person>,
    machines: State<Map<String, MachineInfo>>,
    selection: GroupMemberSelection,
    picksById: Map<String, OwnPick>,
    connections: Map<String, OwnPick>,
    status: MutableState<String?>,
) {
    // The index is used only to suppress the divider before the first row, and dividers appear
    // only while a draft exists.
    picks.forEachIndexed { index, pick ->
        val configured: OwnPick = (configuredBySession[pick.assistant.session.id] ?: withConnection(draft, connections, pick))
        val alreadyInGroup: Boolean = existingIds.contains(pick.id)
        // A pick with no bot counts as sealable, so only an existing bot is tested.
        val sealable: Boolean = configured.bot.let { it == null || sealable(it) }
        val online: Boolean = online(machines, pick)
        val selected: Boolean = selectedIds.contains(configured.id)
        // Example: selected, machine offline and bot null gives false, because the pick is neither
        // online nor has a bot, and the row shows the first-connection hint.
        val toggleable: Boolean = draft != null && selected && sealable && (online || configured.bot != null)
        val profile: TeamProfiles.Profile? = draft?.profiles?.get(pick.assistant.session.id)?.forChosenFriends(chosenFriends)
        if (draft != null && index > 0) {
            GroupCreationRowDivider()
        }
        // The subtitle is the first case that matches: already in group, then not sealable, then
        // reachable (online or has a bot), and otherwise the note that a machine must be online. A
        // reachable pick prefers the profile summary, then the settings hint, then the offline
        // note, then the role or a default.
        PersonLine(
            pick.name,
            pick.id,
            if (alreadyInGroup) {
                "уже в группе"
            } else {
                if (!sealable) {
                    "ещё не подключён — попробуйте позже"
                } else {
                    if (online || configured.bot != null) {
                        profile?.groupCreationSummary()
                            ?: (if (toggleable) {
                                "Откроются настройки"
                            } else {
                                // This branch is reached only when a bot exists, so an offline
                                // pick with a bot is promised to be added later.
                                if (!online) {
                                    "будет добавлен, когда компьютер появится в сети"
                                } else {
                                    pick.assistant.role ?: "ваш ассистент"
                                }
                            })
                    } else {
                        "для первого подключения нужен компьютер в сети"
                    }
                }
            },
            size = (if (draft != null) 40f else 46f).dp,
            subtitleColor = if (toggleable) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            onClick = if (toggleable && profile != null) {
                null
            } else {
                {
                    membersPickerToggleAction(toggleable, configured, draft, people, machines, busy, selection, picksById, status)
                }
            },
            checked = alreadyInGroup || selected,
            enabled = !alreadyInGroup && sealable && (online || configured.bot != null || selected) && !busy,
            trailing = if (toggleable) {
                {
                    // The trailing button is the only way to deselect a toggleable row, since
                    // tapping that row opens the editor instead.
                    IconButton(onClick = { toggleId(busy, selection, picksById, draft, status, configured.id) }) {
                        Icon(Icons.Outlined.Close, contentDescription = "Убрать")
                    }
                }
            } else {
                null
            },
            subtitleMaxLines = if (profile == null) 1 else 4,
            compact = draft != null,
            content = {
                if (toggleable && profile != null) {
                    TextButton(
                        onClick = { membersPickerConfigureAction(configured, draft, people, machines) }
                    ) {
                        AppText("Настроить")
                    }
                }
            }
        )
    }
}

// Opens the settings of a selected member that can be configured, otherwise toggles its selection.
private fun membersPickerToggleAction(
    toggleable: Boolean,
    pick: OwnPick,
    draft: NewGroupDraft?,
    people: List<People.Person>,
    machines: State<Map<String, MachineInfo>>,
    busy: Boolean,
    selection: GroupMemberSelection,
    picksById: Map<String, OwnPick>,
    status: MutableState<String?>,
) {
    // A toggleable pick is already selected, so a tap edits it instead of removing it.
    if (toggleable) {
        openEditor(draft, people, machines, pick)
    } else {
        toggleId(busy, selection, picksById, draft, status, pick.id)
    }
}

/**
 * The configure button appears only when the pick is toggleable and has a profile, so this always
 * opens the editor.
 */
private fun membersPickerConfigureAction(pick: OwnPick, draft: NewGroupDraft?, people: List<People.Person>, machines: State<Map<String, MachineInfo>>) {
    openEditor(draft, people, machines, pick)
}

@Composable
internal fun MemberChip(name: String, id: String, showRemove: Boolean, onRemove: () -> Unit) {
    // Clipping comes before the background so the tint follows the rounded shape. The chip is
    // clickable even when showRemove is false.
    Row(
        modifier = Modifier.height(32.dp).clip(
            RoundedCornerShape(16.dp)
        ).background(
            MaterialTheme.colorScheme.primary.copy(0.14f)
        ).clickable(
            onClickLabel = "Убрать",
            onClick = onRemove
        ).padding(start = 0.dp, end = 10.dp, top = 0.dp, bottom = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        PersonAvatar(name, id, 32.dp)
        Spacer(
            Modifier.width(6.dp)
        )
        AppText(
            text = name.substringBefore(' ', name),
            modifier = Modifier.widthIn(max = 120.dp),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (showRemove) {
            Spacer(
                Modifier.width(4.dp)
            )
            // The icon carries no description because the click label on the chip already
            // announces the remove action.
            Icon(
                imageVector = Icons.Outlined.Close,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
