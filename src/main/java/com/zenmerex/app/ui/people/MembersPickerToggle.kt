/*
 * Top-level functions that drive a group member picker: search matching, adding and removing
 * members, and the step from picked members to assistant settings. All state sits in Compose state
 * holders owned by the caller and passed into each call. toggleId edits the selection.
 * continueToAssistantSettings either finishes from the draft's profiles or, after an optional
 * server lookup of bot generations, fills `joining` with the assistants that still need a profile.
 * The UI then calls onAssistantProfile once per assistant until all have one, and
 * finishAfterProfiles hands everything to `ready`. A non-null `joining` marks a collection in
 * progress and blocks a second continue.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.People.Person
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.groupAssistantGenerations
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readPreparing(state: MutableState<Boolean>): Boolean = state.value

private fun writePreparing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPrepareError(state: MutableState<String?>): String? = state.value

private fun readGenerations(state: MutableState<Map<String, Int>>): Map<String, Int> = state.value

private fun writePrepareError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeGenerations(state: MutableState<Map<String, Int>>, value: Map<String, Int>) {
    state.value = value
}

private fun readMachines(state: State<Map<String, MachineInfo>>): Map<String, MachineInfo> = state.value

internal fun withConnection(
    draft: NewGroupDraft?,
    available: Map<String, OwnPick>,
    pick: OwnPick,
): OwnPick {
    // The pick comes back unchanged when there is no draft, when it already has a bot, or when
    // nothing is stored for its assistant's session id; otherwise the stored bot is copied into a
    // new pick.
    if (draft == null || pick.bot != null) return pick
    val stored = available[pick.assistant.session.id]?.bot ?: return pick
    return OwnPick(pick.id, pick.name, stored, pick.assistant)
}

internal fun matches(query: String, person: Person): Boolean =
    query.isEmpty() ||
        person.name.lowercase().contains(query) ||
        person.username.lowercase().contains(query)

/** User members this device can seal keys to: the card exists, is valid and matches the claimed key. */
internal fun sealable(person: Person): Boolean {
    val card = person.card
    return card != null && card.valid && card.contentKey == person.contentPublicKey
}

internal fun online(machines: State<Map<String, MachineInfo>>, pick: OwnPick): Boolean {
    // The machine is looked up by the session's machineId, so a machine missing from the map
    // counts as offline.
    val info = readMachines(machines)[pick.assistant.session.machineId]
    return info != null && info.active
}

/**
 * Adds or removes one member. Adding is capped at 200 members. Removing an assistant drops
 * its draft profile. Either way the query and the prepare error are cleared.
 */
fun toggleId(
    disabled: Boolean,
    selection: GroupMemberSelection,
    available: Map<String, OwnPick>,
    draft: NewGroupDraft?,
    prepareError: MutableState<String?>,
    id: String,
) {
    if (disabled) return
    val current = selection.ids
    val added = selection.assistants
    if (id in current) {
        selection.ids = current - id
        selection.assistants = added - id
        // `added` is the snapshot taken before removal, so this lookup still finds the removed
        // assistant.
        val removed = added[id]
        // Draft profiles are keyed by session id, not by member id, so the key comes from the
        // removed pick.
        removed?.assistant?.session?.id?.let { draft?.profiles?.remove(it) }
    } else if (current.size < 200) {
        selection.ids = current + id
        // Ids not found in `available` go into `ids` only, so `assistants` holds only the user's
        // own picks.
        available[id]?.let {
            selection.assistants = added + (id to it)
        }
    }
    selection.query = ""
    writePrepareError(prepareError, null)
}

private fun readJoining(state: MutableState<List<Assistants.Assistant>?>): List<Assistants.Assistant>? = state.value

private fun writeJoining(state: MutableState<List<Assistants.Assistant>?>, value: List<Assistants.Assistant>?) {
    state.value = value
}

private fun writeJoined(
    state: MutableState<List<Pair<Assistants.Assistant, TeamProfiles.Profile>>>,
    value: List<Pair<Assistants.Assistant, TeamProfiles.Profile>>,
) {
    state.value = value
}

private fun readJoined(
    state: MutableState<List<Pair<Assistants.Assistant, TeamProfiles.Profile>>>,
): List<Pair<Assistants.Assistant, TeamProfiles.Profile>> = state.value

/**
 * Hands the chosen people, the picked bots, the assistants still to be added with their
 * profiles, the bots' avatar keys and the confirmed generations to `ready`.
 */
private fun finishAfterProfiles(
    pickedOwn: List<OwnPick>,
    ready: (
        List<Person>,
        List<Assistants.Assistant>,
        List<Pair<Assistants.Assistant, TeamProfiles.Profile>>,
        Map<String, String>,
        Map<String, Int>,
    ) -> Unit,
    people: List<Person>,
    generations: MutableState<Map<String, Int>>,
    profiles: List<Pair<Assistants.Assistant, TeamProfiles.Profile>>,
) {
    ready(
        people + pickedOwn.mapNotNull { it.bot },
        pickedOwn.filter { it.bot == null }.map { it.assistant },
        profiles,
        pickedOwn.mapNotNull { pick ->
            val bot = pick.bot ?: return@mapNotNull null
            // Picks without a bot, or whose session has no avatar key, are left out of the
            // bot-id-to-avatar-key map.
            bot.id to (Assistants.avatarKey(pick.assistant.session) ?: return@mapNotNull null)
        }.toMap(),
        generations.value,
    )
}

internal fun openEditor(draft: NewGroupDraft?, people: List<Person>, machines: State<Map<String, MachineInfo>>, pick: OwnPick) {
    val bot = pick.bot
    // The last argument is true only when the pick has a bot whose machine is not online; with no
    // draft nothing opens.
    draft?.edit(
        pick,
        people,
        bot != null && !online(machines, pick),
    )
}

/**
 * Moves on from picking members. With a draft it opens the editor for the first assistant
 * without a profile, or finishes once all have one. Otherwise it asks the server for the
 * picked bots' generations in the group before collecting the assistants' profiles.
 */
fun continueToAssistantSettings(
    canContinue: Boolean,
    busy: Boolean,
    draft: NewGroupDraft?,
    pickedOwn: List<OwnPick>,
    ready: (
        List<Person>,
        List<Assistants.Assistant>,
        List<Pair<Assistants.Assistant, TeamProfiles.Profile>>,
        Map<String, String>,
        Map<String, Int>,
    ) -> Unit,
    people: List<Person>,
    groupId: String?,
    scope: CoroutineScope,
    joining: MutableState<List<Assistants.Assistant>?>,
    machines: State<Map<String, MachineInfo>>,
    confirmedGenerations: MutableState<Map<String, Int>>,
    prepareError: MutableState<String?>,
    joined: MutableState<List<Pair<Assistants.Assistant, TeamProfiles.Profile>>>,
    preparing: MutableState<Boolean>,
    client: HappierClient,
) {
    // A non-null `joining` means profiles are already being collected, so a repeated tap does
    // nothing.
    if (!canContinue || busy || readJoining(joining) != null) return
    if (draft != null) {
        // Picks are checked in order, so the editor opens for the first assistant lacking a
        // profile; each later continue opens the next one.
        val missing = pickedOwn.firstOrNull { it.assistant.session.id !in draft.profiles }
        if (missing != null) {
            openEditor(draft, people, machines, missing)
            return
        }
        val selected = pickedOwn.map {
            // getValue cannot fail here, because the check above found no pick whose session id is
            // missing from the profiles.
            it.assistant to draft.profiles.getValue(it.assistant.session.id)
        }
        finishAfterProfiles(
            pickedOwn,
            ready,
            people,
            confirmedGenerations,
            selected,
        )
        return
    }
    if (pickedOwn.isEmpty()) {
        // With no own picks there is nothing to collect, so `ready` gets only the people and empty
        // assistant data.
        ready(people, emptyList(), emptyList(), emptyMap(), emptyMap())
        return
    }
    val bots = pickedOwn.mapNotNull { it.bot?.id }.toSet()
    writePrepareError(prepareError, null)
    // The server is asked only when the group already exists and at least one bot was picked;
    // otherwise empty generations are stored.
    if (groupId != null && bots.isNotEmpty()) {
        writePreparing(preparing, true)
        scope.launch {
            runCatching { client.groupAssistantGenerations(bots, groupId) }
                .onSuccess { startAssistantSettings(pickedOwn, confirmedGenerations, joined, joining, it) }
                .onFailure {
                    writePrepareError(
                        prepareError,
                        ErrorText.of(it, "Не удалось проверить участие ассистентов"),
                    )
                }
            // This runs after either outcome, so `preparing` is reset even when the request fails.
            writePreparing(preparing, false)
        }
        return
    }
    startAssistantSettings(pickedOwn, confirmedGenerations, joined, joining, emptyMap())
}

/**
 * Stores the confirmed generations, clears the collected profiles and starts collecting a
 * profile for every picked assistant.
 */
private fun startAssistantSettings(
    picked: List<OwnPick>,
    generations: MutableState<Map<String, Int>>,
    joined: MutableState<List<Pair<Assistants.Assistant, TeamProfiles.Profile>>>,
    joining: MutableState<List<Assistants.Assistant>?>,
    confirmed: Map<String, Int>,
) {
    writeGenerations(generations, confirmed)
    // Profiles from an earlier collection are dropped so the size check in onAssistantProfile
    // starts from zero.
    joined.value = emptyList()
    joining.value = picked.map { it.assistant }
}

/** Collects one assistant's profile and finishes once every joining assistant has one. */
internal fun onAssistantProfile(
    assistant: Assistants.Assistant,
    joiningList: List<Assistants.Assistant>,
    joined: MutableState<List<Pair<Assistants.Assistant, TeamProfiles.Profile>>>,
    joining: MutableState<List<Assistants.Assistant>?>,
    pickedOwn: List<OwnPick>,
    ready: (
        List<Person>,
        List<Assistants.Assistant>,
        List<Pair<Assistants.Assistant, TeamProfiles.Profile>>,
        Map<String, String>,
        Map<String, Int>,
    ) -> Unit,
    people: List<Person>,
    generations: MutableState<Map<String, Int>>,
    profile: TeamProfiles.Profile,
) {
    // Completion is judged by size only: with three joining assistants the first two profiles are
    // stored, and the third triggers finishing.
    val collected = readJoined(joined) + (assistant to profile)
    if (collected.size < joiningList.size) {
        writeJoined(joined, collected)
    } else {
        // `joining` is cleared before finishing, so continue works again. The final list goes
        // straight to `ready` and is not written back to `joined`.
        writeJoining(joining, null)
        finishAfterProfiles(pickedOwn, ready, people, generations, collected)
    }
}
