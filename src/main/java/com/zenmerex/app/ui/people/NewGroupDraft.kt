/*
 * Holds all Compose state for one group being created, so UI that reads these fields recomposes
 * when they change. The selection starts empty, and profiles is an observable map. Calling edit
 * opens an editor for an own pick after first moving the shared page back to Summary.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.GroupAssistantPage
import com.zenmerex.app.ui.assistants.TeamPeer

import java.util.UUID

/**
 * The draft of one group being created: its people and assistants, its name and photo,
 * and the state of its submission (`busy`, `error`, `made`).
 */
class NewGroupDraft {
    val selection = GroupMemberSelection(emptyList())
    val profiles: SnapshotStateMap<String, TeamProfiles.Profile> = mutableStateMapOf()
    val b3Page = mutableStateOf(GroupAssistantPage.Summary)
    /**
     * Random per draft, and fixed for the draft's lifetime because it is a val.
     */
    val uuid = UUID.randomUUID().toString()
    var members: GroupCreationMembers? by mutableStateOf(null)
    var editor: GroupCreationEditor? by mutableStateOf(null)
    var name by mutableStateOf("")
    var photo: HappierClient.GroupPhoto? by mutableStateOf(null)
    var photoPreparing by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var submission: GroupCreationSubmission? by mutableStateOf(null)
    var made: HappierClient.GroupMade? by mutableStateOf(null)

    /**
     * Sets the page to Summary, then replaces any current editor with one built from each person's
     * id and name.
     */
    fun edit(own: OwnPick, people: List<People.Person>, willWait: Boolean) {
        b3Page.value = GroupAssistantPage.Summary
        editor = GroupCreationEditor(own, people.map { TeamPeer(it.id, it.name) }, willWait)
    }
}
