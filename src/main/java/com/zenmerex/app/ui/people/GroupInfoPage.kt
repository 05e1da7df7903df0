/*
 * Shows a group's info screen built from the client's session, settings, profile and name flows,
 * works out the viewer's owner and manage rights from the session's access level and the member
 * roster, and holds the screen's mutable state that GroupInfoPageContent reads and writes. Group
 * actions go through runGroupAction with a busy key naming the action ("refresh", "history",
 * "leave", "add", or a member's id), so each row can tell whether its own action is running. The
 * edit sheet, the leave and remove confirmations, and the member picker are drawn after the
 * content, each opened by its own flag. addToGroup connects assistants to computers, adds everyone
 * in one call, and writes any leftovers to the notice.
 */
package com.zenmerex.app.ui.people

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleGroups
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.ui.assistants.TeamPeer
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Dialog
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.files.fullScreenDialogProperties
import com.zenmerex.app.ui.theme.LocalAppTokens
import kotlinx.coroutines.launch

/**
 * A group's info page: its photo and title, mute, leave (or delete, for its owner), the history
 * setting, and its members with add, remove and make-admin; «Изменить» opens the title and photo
 * sheet. [onBack] goes back to the chat, [onOpenPerson] opens a member's profile, [onLeft] follows
 * leaving the group.
 */
@Composable
fun GroupInfoPage(
    client: HappierClient,
    sessionId: String,
    onBack: () -> Unit,
    onOpenPerson: (People.Person) -> Unit,
    onLeft: () -> Unit,
    showBack: Boolean = true,
) {
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val me by client.me.collectAsState()
    val names = client.names.collectAsState()
    val info = sessions[sessionId]
    val scope = rememberCoroutineScope()
    val friends = rememberGroupFriends(client)
    val members = People.members(info?.metadata)
    val myId = me?.id.orEmpty()
    // The roster starts with the group's maker; its owner holds the chat as "owner".
    val owner = info?.accessLevel == "owner"
    // Managing needs either ownership or an admin entry for the viewer's own id in the roster;
    // rights.add simply follows manage on the next line.
    val manage = owner || members.any { it.id == myId && it.admin }
    val rights = PeopleGroups.Rights(owner = owner, manage = manage, add = manage)
    val creatorId = members.firstOrNull()?.id.orEmpty()
    val title = info?.let { People.groupTitle(it, myId, names.value) } ?: "Группа"
    val ref = PeopleGroups.photo(info?.metadata)
    // The picture size is given in pixels, so a density of 2.0 asks for 800 px.
    val bitmap = rememberGroupPicture(client, sessionId, ref, with(LocalDensity.current) { 400.dp.roundToPx() })
    val muted = NotifyPolicy.of(settings).muted(sessionId)
    val dark = LocalAppTokens.current?.dark == true

    val busy = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val removeTarget = remember { mutableStateOf<String?>(null) }
    val menuFor = remember { mutableStateOf<String?>(null) }
    val openTarget = remember { mutableStateOf<String?>(null) }
    val retry = remember { mutableIntStateOf(0) }
    val rolesVersion = remember { mutableStateOf(0) }
    val leaveOpen = remember { mutableStateOf(false) }
    val manageOpen = remember { mutableStateOf(false) }
    val addOpen = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val historyVisible = remember { mutableStateOf<Boolean?>(null) }
    // This runs on every recomposition, so the metadata flag always overrides any local value; a
    // missing flag or missing metadata counts as visible.
    historyVisible.value = info?.metadata?.get(People.META)?.get("historyHidden")?.bool != true

    // The roster is re-read after a role change and on «Повторить».
    LaunchedEffect(rolesVersion.value, retry.intValue) {
        // Keyed on both counters, so bumping either one restarts this effect; the elvis branch
        // handles refreshSession returning null.
        runGroupAction(scope, busy, error, "refresh") { client.refreshSession(sessionId) ?: error("Группа не загрузилась") }
    }
    LaunchedEffect(openTarget.value) {
        val id = openTarget.value ?: return@LaunchedEffect
        // Reset before the lookup, so picking the same member again counts as a change; the
        // relaunch caused by the null key returns early on the line above.
        openTarget.value = null
        // Only people in the friends list can be opened; an id that is not there does nothing.
        friends.people?.firstOrNull { it.id == id }?.let(onOpenPerson)
    }

    val pull = rememberPhotoPull()
    // Without a bitmap the header cannot be pulled open, and BackHandler below then only closes a
    // photo that is partly open.
    pull.enabled = bitmap != null
    BackHandler(enabled = pull.open > 0f) { pull.close() }
    val track = rememberProfileHeaderTrack()
    // GroupInfoPageContent extends BoxWithConstraintsScope, so it has to be called inside this box
    // to read maxWidth.
    BoxWithConstraints(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Arguments are positional, so their order must match the content's parameter list: muted,
        // the mute toggle and dark fill the slots the body passes on as the mute button and the
        // header's dark flag. The mute lambda does nothing while info is null.
        GroupInfoPageContent(
            bitmap, pull, track, {}, title, members, false, onBack, showBack, sessionId, ref,
            muted, { info?.let { scope.launch { setChatMuted(client, it, muted) { e -> error.value = e } } } }, rights, dark,
            leaveOpen, busy, manageOpen, removeTarget, notice, error, retry, historyVisible, members, addOpen, myId,
            friends.people.orEmpty(), onOpenPerson, creatorId, emptySet(), names, menuFor, openTarget, scope, client,
            rolesVersion, menuOpen,
        )
    }

    // The photo pulled past open, or tapped when open, shows full screen.
    if (pull.full && ref != null) GroupPhotoViewer(client, sessionId, ref, title, onClose = { pull.full = false })
    if (manageOpen.value) {
        // Null is shown as visible, matching the default on the read above.
        val visible = historyVisible.value != false
        // ref != null tells the sheet whether a photo exists.
        GroupEditSheet(client, sessionId, title, ref != null, onDismiss = { manageOpen.value = false }) {
            PeopleItemRow(
                title = "История для новых участников",
                subtitle = PeopleGroups.historyHint(visible),
                icon = Icons.Outlined.History,
                color = RowColors.Violet,
                value = PeopleGroups.historyLabel(visible),
                onClick = {
                    runGroupAction(scope, busy, error, "history") {
                        historyVisible.value = !client.setGroupHistoryHidden(sessionId, visible)
                    }
                },
            )
        }
    }
    // The same dialog serves owners, since the header's delete and leave buttons both only set
    // leaveOpen.
    if (leaveOpen.value) {
        AlertDialog(
            onDismissRequest = { leaveOpen.value = false },
            title = { AppText("Покинуть группу «$title»?") },
            confirmButton = {
                TextButton(onClick = {
                    leaveOpen.value = false
                    runGroupAction(scope, busy, error, "leave") { leaveGroup(client, sessionId, onLeft) }
                }) { AppText("Покинуть", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { leaveOpen.value = false }) { AppText("Отмена") } },
        )
    }
    // A non-null id opens the confirmation; the name falls back to a generic word when the member
    // or its display name is not found.
    removeTarget.value?.let { id ->
        val name = members.firstOrNull { it.id == id }?.let { People.nameOf(it, names.value) } ?: "участника"
        AlertDialog(
            onDismissRequest = { removeTarget.value = null },
            title = { AppText("Удалить $name из группы?") },
            confirmButton = {
                TextButton(onClick = {
                    removeTarget.value = null
                    runGroupAction(scope, busy, error, id) { client.removeGroupMember(sessionId, id) }
                }) { AppText("Удалить", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { removeTarget.value = null }) { AppText("Отмена") } },
        )
    }
    if (addOpen.value) {
        Dialog(onDismissRequest = { addOpen.value = false }, properties = fullScreenDialogProperties()) {
            MembersPickerPage(
                client, "Добавить участников", friends, members.map { it.id }.toSet(), onBack = { addOpen.value = false },
                done = true, busy = busy.value == "add", error = error.value,
                onDone = { people, connecting, profiles, bindings, generations ->
                    runGroupAction(scope, busy, error, "add") {
                        // If addToGroup throws, the next line is skipped and the picker stays open
                        // with the error shown.
                        addToGroup(client, sessionId, people, connecting, profiles, bindings, generations, notice)
                        addOpen.value = false
                    }
                },
                groupPeers = members.map { TeamPeer(it.id, People.nameOf(it, names.value) ?: it.name) },
                groupId = sessionId,
            )
        }
    }
}

/**
 * Adds the picked [people] and bots to group [sid]; assistants without a bot get one on their
 * computer first. Who could not join, and who waits for a computer, goes to [notice].
 */
private suspend fun addToGroup(
    client: HappierClient, sid: String, people: List<People.Person>, connecting: List<Assistants.Assistant>,
    profiles: List<Pair<Assistants.Assistant, TeamProfiles.Profile>>, bindings: Map<String, String>,
    generations: Map<String, Int>, notice: androidx.compose.runtime.MutableState<String?>,
) {
    // A copy is made so the bot-to-avatar entries added during connecting stay out of the caller's
    // map.
    val bound = bindings.toMutableMap()
    // Each bot created for an assistant that has an avatar key is bound to that key; computers
    // that could not connect come back with a reason.
    val (bots, unavailable) = client.connectMyAssistants(connecting) { a, bot -> Assistants.avatarKey(a.session)?.let { bound[bot.id] = it } }
    // Profiles whose assistant has no avatar key are dropped; with duplicate keys toMap keeps the
    // last profile.
    val keyed = profiles.mapNotNull { (a, p) -> Assistants.avatarKey(a.session)?.let { it to p } }.toMap()
    val made = client.addGroupMembers(sid, people + bots, bound, keyed, generations)
    // One failed member plus one offline computer gives two lines.
    val lines = made.left.values.map { "Не добавлен: $it" } + made.pending.values.map { "$it будет добавлен, когда компьютер появится в сети" } +
        unavailable.map { (host, why) -> "$host: $why" }
    // An empty list stores null, which clears a notice left by an earlier add.
    notice.value = lines.takeIf { it.isNotEmpty() }?.joinToString("\n")
}
