/*
 * Adds the group naming page's rows to a lazy list in a fixed order: the name field, a result
 * notice once a group has been made, any draft error, then the members card. Keyed items let the
 * list keep each row's identity as they appear and disappear.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.Notice

internal fun LazyListScope.groupNamePageItems(
    made: HappierClient.GroupMade?,
    draft: NewGroupDraft,
    pickGroupPhoto: () -> Unit,
    working: Boolean,
    groupPhoto: PhotoChoice,
    groupPreview: ImageBitmap?,
    members: GroupCreationMembers,
    openMade: (HappierClient.GroupMade) -> Unit,
    friends: GroupFriends,
    candidates: List<People.Person>,
    candidateState: State<People.Profile?>,
    names: Map<String, OwnPick>,
    selectedIds: Set<String>,
    client: HappierClient,
    clientState: State<Map<String, MachineInfo>>,
) {
    // Editing is disabled while `working` is true.
    groupNameItem(draft, !working, groupPhoto, groupPreview, pickGroupPhoto)
    if (made != null) {
        item(key = "made") {
            val memberNames = members.people.associate { person -> person.id to person.name }
            // Each failed id maps to its member's name, or to a generic label if absent from
            // `members`; a non-null photo error is appended last.
            val failures = made.left.map { (id, reason) -> "${memberNames[id] ?: "Участник"} — $reason" } + listOfNotNull(made.photoError)
            // No failures gives a single success line; otherwise a header line precedes them.
            val summary = if (failures.isEmpty()) listOf("Группа создана.") else listOf("Группа создана, но не всё получилось:") + failures
            // Members whose computer is offline are only queued for addition.
            val pending = made.pending.values.map { name -> "$name будет добавлен, когда компьютер появится в сети и подтвердит поддержку настроек истории." }
            Notice(
                (summary + pending).joinToString("\n"),
                action = "Открыть группу",
                onAction = remember(openMade, made) { { openMade(made) } },
            )
        }
    }
    // Copied to a local so the null check smart-casts.
    val error = draft.error
    if (error != null) {
        item(key = "error") {
            Notice(error, true)
        }
    }
    item(key = "members") {
        CompositionLocalProvider(LocalPersonAvatars provides friends.faces) {
            // The count adds one beyond listed and connecting members, e.g. 2 people and 1
            // connecting shows 4.
            PickerCard("Участники · ${members.people.size + members.connecting.size + 1}", true) {
                GroupNameMembers(client, draft, members, candidates, selectedIds, names, !working, candidateState, clientState)
            }
        }
    }
}
