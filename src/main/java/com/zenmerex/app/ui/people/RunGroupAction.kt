/*
 * Names plain reads and writes of Compose state holders and runs person-page actions through them.
 * runGroupAction shows busy text and clears the error, then runs its block in a coroutine on the
 * given scope and clears busy once the block returns or fails. Each helper below clears the
 * pending confirmation before it acts.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each of these accessors only reads or writes value (intValue for the int state); ones with the
 * same receiver type behave the same, and only the name says which state is meant.
 */
private val MutableState<Boolean>.expanded: Boolean
    get() = value

private fun MutableState<Boolean>.setExpanded(v: Boolean) { value = v }

private val MutableState<String?>.errorMessage: String?
    get() = value

private val MutableState<String>.note: String
    get() = value

private val MutableState<String?>.busyMessage: String?
    get() = value

private val MutableState<Boolean>.confirmShown: Boolean
    get() = value

private fun MutableState<Boolean>.setConfirmShown(v: Boolean) { value = v }

private val MutableState<Boolean>.deleteShown: Boolean
    get() = value

private fun MutableState<Boolean>.setDeleteShown(v: Boolean) { value = v }

private val MutableState<Boolean>.editShown: Boolean
    get() = value

private fun MutableState<Boolean>.setEditShown(v: Boolean) { value = v }

private val MutableState<Boolean?>.pickerShown: Boolean?
    get() = value

private val MutableState<Boolean>.menuShown: Boolean
    get() = value

private fun MutableState<Boolean>.setMenuShown(v: Boolean) { value = v }

private val MutableState<People.Member?>.selectedMember: People.Member?
    get() = value

private val MutableState<String>.searchText: String
    get() = value

private val MutableIntState.selectedIndex: Int
    get() = intValue

private val MutableState<List<People.Person>>.persons: List<People.Person>
    get() = value

private val MutableState<String?>.pendingValue: String?
    get() = value

private fun MutableState<String?>.setPendingValue(v: String?) { value = v }

private fun MutableState<String?>.setBusy(v: String?) { value = v }

private fun MutableState<String?>.setError(v: String?) { value = v }

private fun MutableState<People.Member?>.setSelectedMember(v: People.Member?) { value = v }

private val MutableState<String>.inviteText: String
    get() = value

// Marks the page busy, runs the block in the background and shows any failure as the error text.
internal fun runGroupAction(
    scope: CoroutineScope,
    busy: MutableState<String?>,
    error: MutableState<String?>,
    busyText: String,
    block: suspend () -> Unit,
) {
    busy.setBusy(busyText)
    // Without this, an error from an earlier action would stay on screen while the new one runs.
    error.setError(null)
    scope.launch {
        try {
            block()
        } catch (t: Throwable) {
            // Any throwable from block is turned into the shown text, so the failure does not
            // leave the coroutine.
            error.setError(ErrorText.of(t, "Не получилось"))
        }
        // This runs after success and after a caught failure, so busy is reset in both cases.
        busy.setBusy(null)
    }
}

private fun selectAssistantSession(
    activateAgent: (serverId: String) -> Unit,
    assistant: Assistants.Assistant,
    pendingConfirm: MutableState<String?>,
) {
    // The confirmation is dismissed first, before the session id is passed on.
    pendingConfirm.setPendingValue(null)
    activateAgent(assistant.session.id)
}

private fun inviteMember(
    member: People.Member,
    pendingConfirm: MutableState<String?>,
    client: HappierClient,
    groupId: String,
    scope: CoroutineScope,
    busy: MutableState<String?>,
    error: MutableState<String?>,
) {
    pendingConfirm.setPendingValue(null)
    // This only starts the "join" update; busy and error report its outcome later. The member's id
    // is shown as the busy text.
    runGroupAction(scope, busy, error, member.id) { client.sendMemberUpdate(groupId, member.id, "join") }
}

private fun selectMember(
    member: People.Member,
    pendingConfirm: MutableState<String?>,
    selectedMember: MutableState<People.Member?>,
) {
    pendingConfirm.setPendingValue(null)
    selectedMember.setSelectedMember(member)
}
