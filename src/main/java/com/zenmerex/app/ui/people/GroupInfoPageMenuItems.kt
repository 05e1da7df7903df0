/*
 * Builds the group info page's member menu entries, photo menu entry, history row and leave-dialog
 * pieces in Compose, and routes their clicks to requests made through HappierClient. Most actions
 * go through groupInfoPageAct with a coroutine scope, the shared busy and bannerError states and a
 * string key: the member's id for member actions, "history" for the history setting and "leave"
 * for leaving. Dialog and menu states arrive as MutableState and are passed to the numbered helper
 * calls before the request starts. groupInfoPageLeave is the exception: it sets busy and clears
 * bannerError itself, then launches groupInfoPageLeaveAction directly.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleGroups
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.DropdownMenuItem
import com.zenmerex.app.ui.common.TextButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Actions offered in a member's dropdown menu on the group info page.
@Composable
private fun ColumnScope.groupInfoPageMenuItems(canRemove: Boolean, scope: CoroutineScope, m: People.Member, client: HappierClient, user: People.Person?, onOpenUser: (String) -> Unit, canToggleAdmin: Boolean, groupId: String, canRename: Boolean, menuFor: MutableState<String?>, busy: MutableState<String?>, bannerError: MutableState<String?>, renaming: MutableState<People.Member?>) {
    // Remove and admin toggle both pass m.id to groupInfoPageAct as the busy key, so their
    // in-flight state is keyed by the member rather than by the action.
    if (canRemove)
        DropdownMenuItem(onClick = { groupInfoPageLambda37(menuFor, null); groupInfoPageAct(scope, busy, bannerError, m.id) { groupInfoPageRemoveMember(client, groupId, m) } }, text = { AppText("Исключить из группы", color = MaterialTheme.colorScheme.error) }, leadingIcon = { Icon(Icons.Outlined.PersonRemove, contentDescription = null) })
    // The label follows m.admin: an admin member gets the remove-admin text, any other member gets
    // the appoint text, and groupInfoPageToggleAdmin receives the same m.
    if (canToggleAdmin)
        DropdownMenuItem(onClick = { groupInfoPageLambda37(menuFor, null); groupInfoPageAct(scope, busy, bannerError, m.id) { groupInfoPageToggleAdmin(client, groupId, m) } }, text = { AppText(if (m.admin) "Снять администратора" else "Назначить администратором") }, leadingIcon = { Icon(Icons.Outlined.AdminPanelSettings, contentDescription = null) })
    // No request is sent here: m only goes to groupInfoPageLambda34 with renaming, and the request
    // comes later from groupInfoPageRenameConfirm with the typed name.
    if (canRename)
        DropdownMenuItem(onClick = { groupInfoPageLambda37(menuFor, null); groupInfoPageLambda34(renaming, m) }, text = { AppText("Переименовать для вас") }, leadingIcon = { Icon(Icons.Outlined.Edit, contentDescription = null) })
}

private fun groupInfoPageChooseHistory(showHistory: Boolean, historyMode: MutableState<Boolean?>, client: HappierClient, target: String, mergedHint: MutableState<String?>, scope: CoroutineScope, busy: MutableState<String?>, bannerError: MutableState<String?>, value: Boolean) {
    // historyMode is set to false first. The request runs only when the chosen value differs from
    // the current showHistory, so picking the current option sends nothing. The "history" key must
    // match the check in groupInfoPageHistoryRow.
    groupInfoPageLambda30(historyMode, false); if (value != showHistory) groupInfoPageAct(scope, busy, bannerError, "history") { groupInfoPageHistory(client, target, value, mergedHint) }
}

@Composable
fun groupInfoPagePhotoMenuItem(pull: PhotoPull, pickGroupPhoto: MutableState<Boolean>, close: () -> Unit) {
    // The steps run in order: the menu's close() first, then pull.setFull(false), then
    // pickGroupPhoto is passed true. No request is made from this item.
    DropdownMenuItem(onClick = { close(); pull.setFull(false); groupInfoPageLambda21(pickGroupPhoto, true) }, text = { AppText("Изменить фото") }, leadingIcon = { Icon(Icons.Outlined.PhotoCamera, contentDescription = null) })
}

@Composable
fun groupInfoPageHistoryRow(showHistory: Boolean?, historyMode: MutableState<Boolean?>, busy: MutableState<String?>) {
    // A click passes true with historyMode to groupInfoPageLambda30, the counterpart of the false
    // that groupInfoPageChooseHistory passes. showHistory may be null and goes unchanged to
    // PeopleGroups.historyHint and historyLabel.
    PeopleItemRow(title = "История чата", icon = Icons.Outlined.History, color = RowColors.Violet, subtitle = PeopleGroups.historyHint(showHistory), onClick = { groupInfoPageLambda30(historyMode, true) }) {
        // While busy holds "history", the spinner replaces the label. That key is set by
        // groupInfoPageChooseHistory.
        if (groupInfoPageLambda14(busy) == "history") CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        else AppText(PeopleGroups.historyLabel(showHistory), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * renaming is passed null before the request starts. The rename then runs under m.id, the same
 * busy key the remove and admin entries use for that member.
 */
private fun groupInfoPageRenameConfirm(m: People.Member, renaming: MutableState<People.Member?>, client: HappierClient, typed: String, scope: CoroutineScope, busy: MutableState<String?>, bannerError: MutableState<String?>) {
    groupInfoPageLambda34(renaming, null); groupInfoPageAct(scope, busy, bannerError, m.id) { groupInfoPageRenameMember(client, typed, m) }
}

/**
 * Unlike the other actions, this does not call groupInfoPageAct. It sets the "leave" key and
 * clears bannerError itself, and groupInfoPageLeaveAction receives confirmLeave, bannerError and
 * busy along with onLeftGroup.
 */
private fun groupInfoPageLeave(scope: CoroutineScope, busy: MutableState<String?>, bannerError: MutableState<String?>, client: HappierClient, groupId: String, onLeftGroup: () -> Unit, confirmLeave: MutableState<Boolean>) {
    groupInfoPageLambda15(busy, "leave"); groupInfoPageLambda9(bannerError, null); scope.launch { groupInfoPageLeaveAction(client, groupId, onLeftGroup, confirmLeave, bannerError, busy) }
}

@Composable
fun groupInfoPageLeaveTitle(groupName: String) {
    AppText("Покинуть группу «$groupName»?")
}

/**
 * This is the leave dialog's confirm button. groupInfoPageLeaveDialog gets only client, groupId
 * and onLeftGroup, because the busy and error handling stays in groupInfoPageAct.
 */
@Composable
fun groupInfoPageLeaveButton(scope: CoroutineScope, client: HappierClient, groupId: String, onLeftGroup: () -> Unit, confirmLeave: MutableState<Boolean>, busy: MutableState<String?>, bannerError: MutableState<String?>) {
    // confirmLeave goes false before the leave request starts. This uses the same "leave" busy key
    // as groupInfoPageLeave.
    TextButton(onClick = { groupInfoPageLambda24(confirmLeave, false); groupInfoPageAct(scope, busy, bannerError, "leave") { groupInfoPageLeaveDialog(client, groupId, onLeftGroup) } }) {
        // The error colour marks leaving as the destructive choice, matching the remove-member
        // entry.
        AppText("Покинуть", color = MaterialTheme.colorScheme.error)
    }
}
