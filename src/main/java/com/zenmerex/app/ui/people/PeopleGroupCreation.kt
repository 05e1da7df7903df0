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

fun TeamProfiles.Profile.groupCreationSummary(): String =
    groupTitle(answers) + " · " + sees.title

// Keeps only whitelisted ids that are among the chosen friends; an emptied whitelist falls back to a closed setting.
fun TeamProfiles.Profile.forChosenFriends(ids: Set<String>): TeamProfiles.Profile {
    val answersIds = answersWhitelist.filter { it in ids }
    val seesIds = seesWhitelist.filter { it in ids }
    return copy(
        answers = if (answers == TeamProfiles.Answers.Whitelist && answersIds.isEmpty()) TeamProfiles.Answers.Owner else answers,
        sees = if (sees == TeamProfiles.Sees.Selected && seesIds.isEmpty()) TeamProfiles.Sees.Call else sees,
        answersWhitelist = answersIds,
        seesWhitelist = seesIds,
    )
}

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
            Participants(TeamProfiles.Answers.Whitelist, TeamProfiles.Sees.Whitelist, whitelist, whitelist)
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

@Composable
fun NewGroupPage(
    client: HappierClient,
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
    assistantsOnly: Boolean = false,
) {
    val allFriends = rememberGroupFriends(client)
    // The draft is keyed to the client, so a different client starts an empty draft.
    val draft = remember(client) { NewGroupDraft() }
    val scope = rememberCoroutineScope()
    val dialog = windowClass().sheetsAsDialogs
    val pageTitle = if (assistantsOnly) "Группа ассистентов" else "Новая группа"
    val closeRequested = remember { mutableStateOf(false) }
    // Once the group exists, closing reports its session id. A prepared but unused submission asks
    // for confirmation first, because its profiles can stay active on the server until their TTL
    // expires.
    fun requestClose() {
        // Closing is ignored while a request or photo preparation is running.
        if (draft.busy || draft.photoPreparing) return
        val made = draft.made
        if (made != null) onCreated(made.sessionId)
        else if (draft.submission != null) closeRequested.value = true
        else onBack()
    }
    // Back moves up one level at a time: editor subpage to Summary, then the editor closes, then
    // the member picker closes, then the page exits.
    fun requestBack() {
        if (draft.busy || draft.photoPreparing) return
        when {
            draft.made != null || draft.submission != null -> requestClose()
            draft.editor != null && draft.b3Page.value != GroupAssistantPage.Summary -> draft.b3Page.value = GroupAssistantPage.Summary
            draft.editor != null -> draft.editor = null
            draft.members != null -> draft.members = null
            else -> onBack()
        }
    }
    val content: @Composable () -> Unit = {
        GroupCreationContent(
            draft = draft,
            allFriends = allFriends,
            initialTitleForEditor = pageTitle,
            initialVoiceModel = draft.voiceModel,
            initialTextModel = draft.textModel,
            assistantsOnly = assistantsOnly,
            onStrictProfileReadyChange = {},
            onRequestClose = ::requestBack,
            onCreate = {
                draft.error = null
                draft.submissionRefreshError = null
                val profileDraft = draft.explicitGroupProfile ?: return@GroupCreationContent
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
            },
        )
    }
    // Wide windows use a width-capped sheet and others use a full-screen dialog. Both dismiss
    // through requestBack.
    if (dialog) {
        val cs = MaterialTheme.colorScheme
        val dark = LocalAppTokens.current?.dark == true
        AdaptiveSheet(
            onDismiss = ::requestBack,
            useDialog = true,
            maxWidth = 560.dp,
            containerColor = if (dark) cs.surfaceContainer else pageColor(),
            scrimColor = cs.scrim.copy(alpha = 0.40f),
            tonalElevation = 0.dp,
        ) { content() }
    } else {
        Dialog(
            onDismissRequest = ::requestBack,
            properties = fullScreenDialogProperties(),
        ) { content() }
    }
    if (closeRequested.value) {
        // Confirming calls onBack directly and skips requestClose.
        AlertDialog(
            onDismissRequest = { closeRequested.value = false },
            confirmButton = { AppDialogButton("Уйти без создания", onClick = onBack) },
            dismissButton = { AppDialogButton("Остаться") { closeRequested.value = false } },
            title = { Text("Отменить создание группы?") },
            text = { Text("Готовые профили могут действовать на сервере до тех пор, пока не истечёт их TTL.") },
        )
    }
}
