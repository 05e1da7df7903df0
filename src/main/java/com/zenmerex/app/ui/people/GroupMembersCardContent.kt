/*
 * Renders the member list of a group page: an optional "add participants" row, then one row per
 * member with a role tag and an action menu. The caller's MutableState objects carry all shared
 * state. memberToPromote holds the id of the member whose menu is open, memberToOpen and
 * memberToRemove record the chosen member for the caller to act on, and add is set when the add
 * row is clicked. An admin toggle sets busyMemberId, calls the chat client in the given scope,
 * then clears busyMemberId and increments rolesVersion.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleGroups
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.onSecondaryClick
import com.zenmerex.app.ui.common.DropdownMenu
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Список участников на странице группы: строка «Добавить участников», строка каждого
// участника с меню действий и плашкой роли.
@Composable
internal fun ColumnScope.GroupMembersCardContent(
    rights: PeopleGroups.Rights,
    members: List<People.Member>,
    add: MutableState<Boolean>,
    myId: String,
    people: List<People.Person>,
    onOpenProfile: ((People.Person) -> Unit)?,
    creatorId: String,
    onlineIds: Set<String>,
    namesById: State<Map<String, String>>,
    memberToPromote: MutableState<String?>,
    memberToOpen: MutableState<String?>,
    busyMemberId: MutableState<String?>,
    scope: CoroutineScope,
    chats: HappierClient,
    chatRoot: String,
    memberToRemove: MutableState<String?>,
    rolesVersion: MutableState<Int>,
) {
    // add participants
    if (rights.add) {
        // Shown only when rights.add is true. The click sets add to true; remember without keys
        // keeps the same lambda across recompositions.
        PeopleItemRow(
            title = "Добавить участников",
            icon = Icons.Outlined.PersonAdd,
            accent = RowColors.Blue,
            titleColor = MaterialTheme.colorScheme.primary,
            onClick = remember { { add.value = true } },
        )
    }

    // Rows follow the order of the members list, and each one derives its flags independently.
    members.forEach { member ->
        val isMe = member.id == myId
        // Falls back when People.nameOf returns null: "Вы" for the current user, "Без имени" for
        // anyone else.
        val name = People.nameOf(member, namesById.value) ?: if (isMe) "Вы" else "Без имени"
        // The first person in people with the same id, or null if the member is not among them.
        val contact = people.firstOrNull { it.id == member.id }
        // A profile can be opened only when a contact was found, a callback exists and the member
        // is not the current user. The menu's !! calls rely on this check.
        val openable = contact != null && onOpenProfile != null && !isMe
        // Promote and remove permissions are decided by PeopleGroups; removal also receives the
        // set of online ids.
        val canPromote = PeopleGroups.mayPromote(rights, member, myId, creatorId)
        val canRemove = PeopleGroups.mayRemove(rights, member, myId, creatorId, onlineIds)
        // With no action available, the row gets no long-press, right-click or menu.
        val hasMenu = openable || canPromote || canRemove
        Box {
            // Without a menu, another member's row opens that member on click, and the current
            // user's row has no click handling at all.
            PersonLine(
                name = name,
                seed = member.id,
                subtitle = memberLine(member, myId),
                // Долгое нажатие и ПКМ открывают меню действий над участником,
                // одиночное нажатие на свою строку — тоже меню, на чужую — открытие участника.
                modifier = if (hasMenu) Modifier
                    .combinedClickable(
                        onClick = {
                            if (member.id == myId) memberToPromote.value = member.id
                            else memberToOpen.value = member.id
                        },
                        onLongClick = { memberToPromote.value = member.id },
                    )
                    .onSecondaryClick { memberToPromote.value = member.id }
                else if (!isMe) Modifier.clickable { memberToOpen.value = member.id }
                else Modifier,
                trailing = {
                    // пока у участника идёт операция — лоадер вместо плашки роли
                    if (busyMemberId.value == member.id) {
                        // Only one id fits in busyMemberId, so at most one row shows the spinner
                        // at a time.
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        // The creator check comes first, so a creator who is also an admin shows
                        // only the owner tag.
                        if (member.id == creatorId) RoleTag("Владелец")
                        else if (member.admin) RoleTag("Админ")
                    }
                },
            )
            // Each row has its own menu, but only the row whose id equals memberToPromote expands.
            // Dismissing sets it to null, which closes it.
            DropdownMenu(
                expanded = memberToPromote.value == member.id,
                onDismissRequest = { memberToPromote.value = null },
            ) {
                // Every item closes the menu by clearing memberToPromote before it acts.
                if (openable)
                    DropdownMenuItem(
                        text = { Text(text = "Открыть лички", fontSize = 14.sp) },
                        leadingIcon = { Icon(imageVector = Icons.Outlined.DesktopWindows, contentDescription = "Открыть лички", modifier = Modifier.size(20.dp)) },
                        onClick = { memberToPromote.value = null; onOpenProfile!!(contact!!) },
                    )
                // The label and icon follow the current member.admin value, and the request sends
                // its negation: an admin gets false, a non-admin gets true.
                if (canPromote)
                    DropdownMenuItem(
                        text = { Text(text = if (member.admin) "Снять права" else "Сделать администратором", fontSize = 14.sp) },
                        leadingIcon = {
                            Icon(
                                imageVector = if (member.admin) Icons.Outlined.Shield else Icons.Outlined.AdminPanelSettings,
                                contentDescription = if (member.admin) "Снять права" else "Сделать администратором",
                                modifier = Modifier.size(20.dp),
                            )
                        },
                        onClick = {
                            memberToPromote.value = null
                            busyMemberId.value = member.id
                            scope.launch {
                                // runCatching swallows any failure. The busy marker is cleared and
                                // rolesVersion incremented either way, for example from 3 to 4.
                                runCatching {
                                    // member.admin is the value captured when the row was
                                    // composed, not re-read at click time.
                                    chats.setGroupAdmin(chatRoot, member.id, !member.admin)
                                }
                                busyMemberId.value = null
                                // с сервера перечитываем Participants — не оптимистично
                                rolesVersion.value += 1
                            }
                        },
                    )
                // This item does not remove anyone itself. It closes the menu and stores the
                // member id in memberToRemove for the caller to handle.
                if (canRemove)
                    DropdownMenuItem(
                        text = { Text(text = "Удалить из группы", fontSize = 14.sp) },
                        leadingIcon = { Icon(imageVector = Icons.Outlined.PersonRemove, contentDescription = "Удалить", modifier = Modifier.size(20.dp)) },
                        onClick = { memberToPromote.value = null; memberToRemove.value = member.id },
                    )
            }
        }
    }
}
