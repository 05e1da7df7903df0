package com.zenmerex.app.ui.people

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.GroupAssistantPage
import com.zenmerex.app.ui.assistants.groupTitle
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.Dialog
import com.zenmerex.app.ui.common.pageColor
import com.zenmerex.app.ui.common.windowClass
import com.zenmerex.app.ui.files.fullScreenDialogProperties
import com.zenmerex.app.ui.theme.LocalAppTokens
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

// Moved out of PeopleGroupCreation.kt: the group creation of another design (a profile submission with a TTL:
// GroupProfileDraft, GroupProfileAccess, Participants, prepareGroupCreation/createGroup, Sees.Everyone/Whitelist)
// that TeamProfiles, NewGroupDraft and HappierClient.createPeopleGroup contradict. Kept out of the build
// (src/build/excluded.txt); CreateGroup.kt's createGroup is the creation NewGroupPage runs.

private fun GroupProfileDraft.groupPendingProfile(
    friend: Friend?,
    group: Contact,
    approvedFriends: List<Friend>,
): TeamProfiles.Profile {
    // A blank actor id counts as no owner, so setOfNotNull leaves it out of every set built below.
    val byActorId = friend?.actorId?.takeIf { it.isNotBlank() }
    val access = when (this.access) {
        GroupProfileAccess.Everyone -> Participants(TeamProfiles.Answers.Everyone, TeamProfiles.Sees.Everyone)
        GroupProfileAccess.Private -> Participants(TeamProfiles.Answers.Owner, TeamProfiles.Sees.Call)
        GroupProfileAccess.MembersOnly -> {
            val ids = group.members.keys
            Participants(
                TeamProfiles.Answers.Whitelist,
                TeamProfiles.Sees.Whitelist,
                allowWithoutOwner = setOfNotNull(byActorId) + ids,
                denyWithoutOwner = approvedFriends.map { it.actorId }.filterNot { it in ids }.toSet(),
            )
        }
        GroupProfileAccess.SpecificPeople -> {
            val whitelist = setOfNotNull(byActorId) + specificParticipantActorIds
            Participants(
                TeamProfiles.Answers.Whitelist,
                TeamProfiles.Sees.Whitelist,
                whitelist,
                approvedFriends.map { it.actorId }.filterNot { it in whitelist }.toSet(),
            )
        }
        // If there is no owner, the whitelist is empty and approval is not required.
        GroupProfileAccess.OwnerOnly -> Participants(TeamProfiles.Answers.Whitelist, TeamProfiles.Sees.Selected, setOfNotNull(byActorId))
        GroupProfileAccess.AskFriend -> {
            // With no usable owner id, AskFriend returns the initial pending profile as is, and
            // none of the draft's fields are applied.
            val id = byActorId ?: return GroupAssistantProfiles.initialPendingProfile()
            Participants(TeamProfiles.Answers.Everyone, TeamProfiles.Sees.Call, setOf(id), approvers = setOf(id))
        }
    }
    // Both whitelists take the same allow set. Approval is required only when the allow or deny
    // set is non-empty, so Everyone and Private never require it.
    return groupProfileDraft(this).copy(
        answers = access.answers,
        sees = access.sees,
        answersWhitelist = access.allowWithoutOwner,
        seesWhitelist = access.allowWithoutOwner,
        explicitDeny = access.denyWithoutOwner,
        approvalRequired = access.allowWithoutOwner.isNotEmpty() || access.denyWithoutOwner.isNotEmpty(),
        ownerApprovers = access.approvers,
    )
}

// The onCreate step that design's GroupCreationContent ran from NewGroupPage.
private fun newGroupPageCreate(
    client: HappierClient,
    draft: NewGroupDraft,
    allFriends: GroupFriends,
    assistantsOnly: Boolean,
    scope: CoroutineScope,
    onCreated: (String) -> Unit,
) {
    draft.error = null
    draft.submissionRefreshError = null
    val profileDraft = draft.explicitGroupProfile ?: return
    draft.busy = true
    scope.launch {
        runCatching {
            // The first attempt prepares the submission. Retries refresh that same
            // submission instead of preparing a new one, and a null result in either
            // branch fails the whole attempt.
            if (draft.submission == null) {
                draft.submission = client.prepareGroupCreation(
                    displayName = draft.name,
                    rawPurpose = draft.purpose,
                    textModelKey = draft.textModel.ifBlank { null },
                    speechModelKey = draft.voiceModel.ifBlank { null },
                    avatar = draft.avatar,
                    participantCount = draft.selectedMembers?.size ?: 0,
                )
                    ?: error("ZENMEREX_GROUP_PROFILE_EDITOR_UNAVAILABLE: Happier could not prepare profile policy")
            } else {
                client.refreshGroupCreationSubmissionPolicies(draft.submission!!)
                    ?: error("ZENMEREX_GROUP_PROFILE_EDITOR_UNAVAILABLE: Happier profile policy expired")
            }
            draft.submissionRefreshError = null
            // The owner may be null. In that case no owner participant is added and
            // the group map is empty.
            val (owner, _) = client.resolveGroupCreationRegistry()
            val approved = allFriends.filter { it.approved }
            // At this point the group map holds only the owner, so MembersOnly allows
            // just the owner and denies every other approved friend. With owner O and
            // approved friends A and B, the allow set is {O} and the deny set is {A,
            // B}.
            val chosenProfile = draft.groupPendingProfile(
                owner,
                GroupSession(members = owner?.let { mapOf(it.actorId to "owner") }.orEmpty()),
                approved,
            )
            val participantDrafts = buildList {
                owner?.let { add(GroupParticipantProfileDraft(owner, "owner", chosenProfile, null)) }
                draft.selectedMembers.orEmpty().forEach { member ->
                    val friend = approved.firstOrNull { it.actorId == member.actorId }
                    add(GroupParticipantProfileDraft(
                        friend = friend,
                        displayName = member.displayName ?: friend?.displayName ?: member.actorId,
                        role = "member",
                        avatar = member.avatarJpeg,
                        profile = if (assistantsOnly) {
                            // Assistant-only groups always start members from the
                            // initial profile and ignore any profile the friend
                            // already has.
                            TeamProfiles.initialFriendProfile()
                        } else {
                            friend?.profileDraft?.toProfile(friend)
                                ?: TeamProfiles.initialFriendProfile()
                        },
                    ))
                }
            }
            client.createGroup(
                displayName = draft.name,
                rawPurpose = draft.purpose,
                textModelKey = draft.textModel.ifBlank { null },
                speechModelKey = draft.voiceModel.ifBlank { null },
                avatar = draft.avatar,
                groupProfile = profileDraft,
                profileSubmission = draft.submission!!,
                participants = participantDrafts,
            )
        }.onSuccess { group ->
            draft.busy = false
            // A null group is shown as a generic error. Busy is cleared on success and
            // on failure so the page can be used again.
            group?.let(onCreated) ?: run { draft.error = "Не получилось создать группу." }
        }.onFailure {
            draft.busy = false
            draft.error = groupCreationError(it)
        }
    }
}
