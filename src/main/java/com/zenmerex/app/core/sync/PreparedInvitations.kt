package com.zenmerex.app.core.sync

import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.people.People
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.serialization.json.JsonObject

/** Builds a pending join for each bot that isn't shared yet, in parallel. Only the owner may add
 *  an assistant, and a bot whose group generation no longer matches the confirmed one is rejected.
 *  Each bot's outcome is returned as its own [Result]. */
suspend fun CoroutineScope.preparedInvitations(
    bots: List<People.Person>, existingShares: Set<String>, client: HappierClient,
    opening: JsonObject,
    bindings: Map<String, String>, sid: String, confirmedGenerations: Map<String, Int>,
    initialProfiles: Map<String, TeamProfiles.Profile>, creationId: String?,
    observed: Map<String, TeamProfiles.PendingJoin>,
): List<Pair<People.Person, Result<TeamProfiles.PendingJoin>>> =
    bots.filterNot { it.id in existingShares }.map { person ->
        async { person to runCatching {
            // A bot with no owner passes; an owned one needs the current user as owner, so a null
            // _me rejects it.
            if (person.assistantOf != null && person.assistantOf != client._me.value?.id) error("ассистента в группу добавляет только его хозяин")
            val ast = client.verifiedGroupAssistant(opening, person, bindings[person.id])
            client.sealableKey(person)
            val generation = client.groupMemberGeneration(sid, person.id)
            // A bot without a confirmed generation is checked against 0.
            if (generation != (confirmedGenerations[person.id] ?: 0))
                error("Участие ассистента изменилось — выберите его снова")
            // An explicit creationId wins; otherwise the observed join's one is reused only if it
            // was recorded for this same generation.
            TeamProfiles.PendingJoin(sid, ast, person.id, UUID.randomUUID().toString(), generation = generation,
                initialProfile = initialProfiles[ast]?.toJson(),
                creationId = creationId ?: observed[person.id]?.takeIf { it.generation == generation }?.creationId)
        } }
    }.map { it.await() }
