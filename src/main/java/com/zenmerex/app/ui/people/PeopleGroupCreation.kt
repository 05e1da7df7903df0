/*
 * Builds the new-group screen. NewGroupPage shows the body either in an adaptive sheet or in a
 * full-screen dialog, and sends every dismiss through newGroupPageBack. That handler unwinds the
 * draft's nested steps one press at a time before leaving. newGroupPageClose picks the exit: a
 * created group reports its session id, a pending submission asks for confirmation through the
 * shared closeRequested flag, and otherwise the page goes back. Both handlers ignore input while
 * the draft is busy or a photo is being prepared.
 */
package com.zenmerex.app.ui.people

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Dialog
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.pageColor
import com.zenmerex.app.ui.common.windowClass
import com.zenmerex.app.ui.files.fullScreenDialogProperties
import com.zenmerex.app.ui.theme.LocalAppTokens
import kotlinx.coroutines.launch

/**
 * Joins the title built from answers with the title of sees, separated by " · ".
 */
fun TeamProfiles.Profile.groupCreationSummary(): String =
    groupTitle(answers) + " · " + sees.title

// Keeps only whitelisted ids that are among the chosen friends; an emptied whitelist falls back to a closed setting.
fun TeamProfiles.Profile.forChosenFriends(ids: Set<String>): TeamProfiles.Profile {
    // Example: with answersWhitelist ["a","b"] and ids {"b"}, the result is ["b"] and Whitelist
    // stays. With ids {} the list empties and answers becomes Owner.
    val answersIds = answersWhitelist.filter { it in ids }
    val seesIds = seesWhitelist.filter { it in ids }
    return copy(
        answers = if (answers == TeamProfiles.Answers.Whitelist && answersIds.isEmpty()) TeamProfiles.Answers.Owner else answers,
        sees = if (sees == TeamProfiles.Sees.Selected && seesIds.isEmpty()) TeamProfiles.Sees.Call else sees,
        answersWhitelist = answersIds,
        seesWhitelist = seesIds,
    )
}

internal fun newGroupPageClose(draft: NewGroupDraft, onCreated: (String) -> Unit, onBack: () -> Unit, closeRequested: MutableState<Boolean>) {
    // While work is running or a photo is being prepared, a close request does nothing, so the
    // draft is never left mid-operation.
    if (draft.busy || draft.photoPreparing) return
    val made = draft.made
    // A created group is checked before a pending submission, so a finished creation reports its
    // session id instead of asking for confirmation.
    if (made != null) onCreated(made.sessionId)
    else if (draft.submission != null) closeRequested.value = true
    else onBack()
}

internal fun newGroupPageBack(draft: NewGroupDraft, onBack: () -> Unit, onCreated: (String) -> Unit, closeRequested: MutableState<Boolean>) {
    if (draft.busy || draft.photoPreparing) return
    when {
        // Once a group was made or submitted, back acts like close. Otherwise each press removes
        // one layer: a non-Summary assistant page returns to Summary, then the editor closes, then
        // the members step, and only then does the page leave.
        draft.made != null || draft.submission != null -> newGroupPageClose(draft, onCreated, onBack, closeRequested)
        draft.editor != null && draft.b3Page.value != GroupAssistantPage.Summary -> draft.b3Page.value = GroupAssistantPage.Summary
        draft.editor != null -> draft.editor = null
        draft.members != null -> draft.members = null
        else -> onBack()
    }
}

@Composable
fun NewGroupPage(
    client: HappierClient,
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
    assistantsOnly: Boolean = false,
) {
    val allFriends = rememberGroupFriends(client)
    // Keyed on client, so a different client starts an empty draft.
    val draft = remember(client) { NewGroupDraft() }
    val scope = rememberCoroutineScope()
    val dialog = windowClass().sheetsAsDialogs
    val pageTitle = if (assistantsOnly) "Группа ассистентов" else "Новая группа"
    // The handlers set this flag instead of leaving when a submission exists; it opens the
    // confirmation dialog below.
    val closeRequested = remember { mutableStateOf(false) }
    fun requestBack() = newGroupPageBack(draft, onBack, onCreated, closeRequested)
    val content: @Composable () -> Unit = {
        newGroupPageBody(dialog, draft, onCreated, onBack, closeRequested, client, pageTitle, allFriends, scope, assistantsOnly)
    }
    // When the window class shows sheets as dialogs, the body goes in an AdaptiveSheet capped at
    // 560 dp, otherwise in a full-screen Dialog. Both dismiss through requestBack, so every
    // dismiss follows the same unwinding.
    if (dialog) {
        val cs = MaterialTheme.colorScheme
        // Missing tokens count as light.
        val dark = LocalAppTokens.current?.dark == true
        AdaptiveSheet(
            onDismiss = ::requestBack,
            dialogMaxWidth = 560.dp,
            dialogColor = if (dark) cs.surfaceContainer else pageColor(),
            dialogScrim = cs.scrim.copy(alpha = 0.40f),
        ) { content() }
    } else {
        Dialog(
            onDismissRequest = ::requestBack,
            properties = fullScreenDialogProperties(),
        ) { content() }
    }
    // Confirming calls onBack directly, leaving without onCreated. Staying, or dismissing the
    // dialog, only clears the flag.
    if (closeRequested.value) {
        AlertDialog(
            onDismissRequest = { closeRequested.value = false },
            confirmButton = { TextButton(onClick = onBack) { AppText("Уйти без создания") } },
            dismissButton = { TextButton(onClick = { closeRequested.value = false }) { AppText("Остаться") } },
            title = { Text("Отменить создание группы?") },
            text = { Text("Готовые профили могут действовать на сервере до тех пор, пока не истечёт их TTL.") },
        )
    }
}
