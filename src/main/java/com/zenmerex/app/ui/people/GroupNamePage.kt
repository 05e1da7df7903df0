package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.people.PeopleGroups
import com.zenmerex.app.core.sync.HappierClient

/**
 * The second step of a new group: its name and photo, the chosen members and own assistants (each
 * assistant's profile opens its editor), what a made group came to, and «Создать группу» ([onCreate]).
 * [sheet] is true when the page is shown in a sheet; [onCreated] opens a made group.
 */
@Composable
fun GroupNamePage(
    client: HappierClient,
    draft: NewGroupDraft,
    members: GroupCreationMembers,
    title: String,
    friends: GroupFriends,
    sheet: Boolean,
    onBack: () -> Unit,
    onClose: (() -> Unit)?,
    onCreate: () -> Unit,
    onCreated: (String) -> Unit,
) {
    // A made group is final: nothing on the page edits it any more.
    val working = draft.busy || draft.photoPreparing || draft.made != null
    val keyboard = LocalSoftwareKeyboardController.current
    val photo = rememberGroupPhotoChoice(
        hasPhoto = draft.photo != null,
        onPhoto = { draft.photo = it },
        onRemove = { draft.photo = null },
        onError = { draft.error = it },
        onPreparing = { draft.photoPreparing = it },
    )
    val preview = remember(draft.photo) { draft.photo?.let { decodeImageBytes(it.jpeg, 256) } }
    // The chosen people without the assistants' bots, which have their own rows.
    val people = members.people.filter { it.id !in members.bindings }
    val ownPicks = remember(friends.own) { friends.own.associateBy { it.assistant.session.id } }
    val me = client.me.collectAsState()
    val machines = client.machines.collectAsState()
    Column(Modifier.fillMaxSize()) {
        GroupCreationHeader(title, if (sheet) "Название и фото" else "Название, фото и участники", onBack, onClose)
        LazyColumn(Modifier.weight(1f).fillMaxWidth().testTag("group-name-page"), contentPadding = PaddingValues(horizontal = 12.dp)) {
            groupNamePageItems(
                draft.made, draft, { keyboard?.hide() }, working, photo, preview, members,
                { notifyGroupMade(onCreated, it) }, friends, people, me, ownPicks, people.map { it.id }.toSet(), client, machines,
            )
        }
        GroupCreationAction(
            "Создать группу", onCreate,
            enabled = PeopleGroups.normalizeTitle(draft.name) != null && !working,
            icon = Icons.Outlined.Check, fullWidth = true, busy = draft.busy,
        )
    }
}
