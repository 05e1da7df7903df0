/*
 * Launches one group creation from a draft: it checks and locks the draft, builds or reuses a
 * submission snapshot, asks the client to create the group, then pushes team profiles for own
 * assistants. The draft holds the state shared across attempts: the busy flag, the cached
 * submission, the error and any partial result. A retry reuses the stored submission and the draft
 * uuid, so the same request is sent again.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.PeopleGroups
import com.zenmerex.app.core.sync.HappierClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Creates the group on the server, then pushes the team profile of each own assistant that joined. */
@Suppress("LongParameterList")
internal fun createGroup(
    draft: NewGroupDraft,
    scope: CoroutineScope,
    client: HappierClient,
    onCreated: (sessionId: String) -> Unit,
    assistantsOnly: Boolean,
    members: GroupCreationMembers,
) {
    // Returns with nothing changed when normalizeTitle yields null.
    val title = PeopleGroups.normalizeTitle(draft.name) ?: return
    // Blocks re-entry while busy or while a photo is preparing, and blocks it for good once a
    // partial result is stored.
    if (draft.busy || draft.photoPreparing || draft.made != null) return
    draft.busy = true
    draft.error = null
    // Read before launch, so a new submission uses the photo present at call time.
    val photo = draft.photo
    scope.launch {
        try {
            // Only the first attempt builds a submission; later attempts resend the cached one
            // unchanged.
            val submission =
                draft.submission
                    ?: run {
                        // Ids of people with no binding: with people A and B and only A bound,
                        // this is {B}.
                        val alone =
                            members.people.filter { members.bindings[it.id] == null }
                                .map { it.id }
                                .toSet()
                        GroupCreationSubmission(
                            title,
                            members.people,
                            photo,
                            bindings = members.bindings,
                            profiles =
                                members.assistants.mapNotNull { a ->
                                    val key = Assistants.avatarKey(a.session) ?: return@mapNotNull null
                                    // Assistants with no avatar key or no draft profile are left
                                    // out of the profile map.
                                    draft.profiles[a.session.id]?.let { key to it.forChosenFriends(alone) }
                                }.toMap(),
                            connecting = members.connecting.map { it.session.id },
                        ).also { draft.submission = it }
                    }
            val kind =
                when {
                    // Kind is "assistants" only when assistantsOnly is set, and null otherwise.
                    assistantsOnly -> "assistants"
                    else -> null
                }
            val made =
                client.createPeopleGroup(
                    submission.title,
                    submission.people,
                    photo = submission.photo,
                    uuid = draft.uuid,
                    kind = kind,
                    memberBindings = submission.bindings,
                    teamProfiles = submission.profiles,
                    connectingTeams = submission.connecting,
                )
            // Best effort: a failed push does not fail the creation.
            for (assistant in members.assistants) {
                val botId = OwnAssistants.botOf(client.accountSettings.value, assistant)
                // Skips an assistant with no bot id or whose bot is in the left or pending set.
                if (botId == null || botId in made.left || botId in made.pending) continue
                runCatching {
                    client.pushTeamProfile(assistant.session.machineId, Assistants.avatarKey(assistant.session), made.sessionId)
                }
            }
            // Only a complete creation is reported; otherwise the result stays on the draft.
            if (made.left.isEmpty() && made.pending.isEmpty() && made.photoError == null) {
                onCreated(made.sessionId)
            } else {
                // Storing the result makes the guard above refuse any further attempt.
                draft.made = made
            }
        } catch (e: CancellationException) {
            // Propagate cancellation instead of swallowing it into the error state.
            throw e
        } catch (e: Exception) {
            // The second argument is the fallback text for the error.
            draft.error = ErrorText.of(e, "Группа не создалась")
        } finally {
            // Runs on every exit, so a failed attempt can be started again.
            draft.busy = false
        }
    }
}
