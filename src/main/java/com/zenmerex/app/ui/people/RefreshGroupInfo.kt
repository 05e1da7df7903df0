/*
 * Connects the user's own assistants, adds them with the chosen people to the group, pushes team
 * profiles to joined assistants that were added, and turns the outcome into a status message.
 * Avatar keys tie each assistant to its member binding and team profile.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

/** Добавляет участников и своих ассистентов в группу и записывает итог в [info]. */
internal suspend fun refreshGroupInfo(
    assistantBindings: Map<String, String>,
    client: HappierClient,
    assistants: List<Assistants.Assistant>,
    joins: List<Pair<Assistants.Assistant, TeamProfiles.Profile>>,
    sessionId: String,
    list: List<People.Person>,
    confirmedGenerations: Map<String, Int>,
    adding: MutableState<Boolean>,
    info: MutableState<String?>,
) {
    // Copied so the connect callback can record bindings without changing the caller's map.
    val bindings = assistantBindings.toMutableMap()
    // Each connected member is bound to its assistant's avatar key when one exists; unavailable
    // maps machine to failure reason.
    val (connectedMembers, unavailable) = client.connectMyAssistants(assistants) { assistant, member ->
        Assistants.avatarKey(assistant.session)?.let { bindings[member.id] = it }
    }
    val profiles = joins.mapNotNull { (assistant, profile) ->
        Assistants.avatarKey(assistant.session)?.let { it to profile }
    }.toMap()
    val add = client.addGroupMembers(sessionId, list + connectedMembers, bindings, profiles, confirmedGenerations)
    // Team profiles go only to assistants whose bot resolves and was neither refused nor pending;
    // runCatching keeps one failed push from stopping the rest.
    joins.filter { (assistant, _) ->
        val botId = OwnAssistants.botOf(client.accountSettings.value, assistant)
        botId != null && botId !in add.left && botId !in add.pending
    }
        .forEach { (assistant, _) ->
            runCatching { client.pushTeamProfile(assistant.session.machineId, Assistants.avatarKey(assistant.session), sessionId) }
        }
    adding.value = false
    val nameById = (list + connectedMembers).associate { it.id to it.name }
    val openJoinErrors = add.left.entries.map { (id, reason) -> "${nameById[id] ?: "участник"} — $reason" }
    val connectErrors = unavailable.entries.map { (machine, reason) -> "$machine — $reason" }
    val errors = openJoinErrors + connectErrors
    val ownErrors = if (errors.isEmpty()) null else errors.joinToString("; ", "Не добавлены: ")
    val pendingStatuses = add.pending.values.map { name ->
        "$name будет добавлен, когда компьютер появится в сети и подтвердит поддержку настроек истории."
    }
    // Error line first, then one line per pending member; an empty result leaves info null.
    info.value = (listOfNotNull(ownErrors) + pendingStatuses).joinToString("\n").takeIf { it.isNotBlank() }
}
