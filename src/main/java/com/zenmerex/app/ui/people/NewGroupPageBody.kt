/*
 * Renders the new-group flow as one column whose body is chosen from the draft's state: an open
 * profile editor wins, then a non-null member list shows the name page, and otherwise the members
 * picker shows. The draft is shared mutable state. The picker's done callback fills draft.members,
 * which moves the flow on to the name page. Saving in the editor writes draft.profiles under the
 * assistant's session id and clears draft.editor. As a dialog the column gets a fixed height and a
 * step indicator. Full-screen, it gets the page background, system-bar and keyboard padding, and
 * edge-swipe back.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.edgeSwipeBack
import com.zenmerex.app.platform.sheetImePadding
import com.zenmerex.app.platform.tapAwayHidesKeyboard
import com.zenmerex.app.ui.assistants.TeamJoin
import com.zenmerex.app.ui.assistants.TeamProfileEditor
import com.zenmerex.app.ui.common.pageColor

import kotlinx.coroutines.CoroutineScope

/**
 * Fixed height in dp used only in dialog mode; the full-screen form fills the available size
 * instead.
 */
private const val GROUP_CREATION_HEIGHT_DP = 690

// Body of the new-group screen: the profile editor, the name page or the members picker,
// followed by the step indicator when shown as a sheet.
@Composable
fun newGroupPageBody(
    dialog: Boolean,
    draft: NewGroupDraft,
    onCreated: (String) -> Unit,
    onBack: () -> Unit,
    closeRequested: MutableState<Boolean>,
    client: HappierClient,
    pageTitle: String,
    friends: GroupFriends,
    scope: CoroutineScope,
    assistantsOnly: Boolean) {
    val modifier = Modifier.testTag("group-creation-frame").fillMaxWidth()
    // The if picks one whole modifier chain, so in dialog mode the background, insets, keyboard
    // handling and swipe-back are all left out.
    Column(modifier then (if (dialog) Modifier.height(GROUP_CREATION_HEIGHT_DP.dp)
        else Modifier.fillMaxSize()
            .background(pageColor()).statusBarsPadding().navigationBarsPadding().sheetImePadding().tapAwayHidesKeyboard()
            .edgeSwipeBack { newGroupPageBack(draft, onBack, onCreated, closeRequested) }),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        val editor = draft.editor
        val members = draft.members
        // A close action is offered only in dialog mode and only while the draft is neither busy
        // nor preparing a photo; otherwise null is passed and child pages get no close action.
        val close = if (dialog && !(draft.busy || draft.photoPreparing)) fun() {
            newGroupPageClose(draft, onCreated, onBack, closeRequested)
        } else null
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            if (editor != null) {
                val own = editor.own
                // Peer ids used to narrow a stored profile to the currently chosen friends when
                // the editor reopens.
                val chosen = editor.peers.map { it.id }.toSet()
                TeamProfileEditor(
                    client, own.assistant, workspaceRole = null, groupName = "в новой группе",
                    editor = TeamJoin(editor.peers, editor.willWait,
                        { profile2 ->
                            val profiles = draft.profiles
                            // This is the same key that initial reads below, so reopening the
                            // editor shows the profile saved here.
                            val key = own.assistant.session.id
                            profiles[key] = profile2
                            // Clearing the editor lets the next recomposition fall through to the
                            // name page or picker.
                            draft.editor = null
                        }),
                    onClose = { draft.editor = null },
                    initial = draft.profiles[own.assistant.session.id]?.forChosenFriends(chosen), b3Page = draft.b3Page,
                    content = { first, inner ->
                        newGroupPageEditorContent(own, draft, onCreated, onBack, close, closeRequested, first, inner)
                    })
                // The early return keeps the editor as the only content of the box.
                return@Box
            }
            if (members != null) {
                GroupNamePage(client, draft, members, pageTitle, friends, dialog, fun() {
                    newGroupPageBack(draft, onBack, onCreated, closeRequested)
                }, close, fun() {
                    createGroup(draft, scope, client, onCreated, assistantsOnly, members)
                }, onCreated)
            } else {
                // Passed as already, so the picker starts with no one marked as already added.
                val floatingAdd: Set<String> = emptySet()
                MembersPickerPage(
                    client = client, title = pageTitle, f = friends, already = floatingAdd,
                    onBack = fun() {
                        newGroupPageBack(draft, onBack, onCreated, closeRequested)
                    }, done = false, error = friends.failed, onDone = { people, connecting, hires, agents, _removed ->
                        draft.members = GroupCreationMembers(people, connecting, hires.map { it.first }, agents)
                    }, onClose = close,
                    assistantsOnly = assistantsOnly,
                    creation = draft)
            }
        }
        if (dialog) {
            // Step 0 while members are being picked, 1 once draft.members is set.
            GroupCreationSteps(if (draft.members == null) 0 else 1)
        }
    }
}
