/*
 * Lays out the group profile column: a header with avatar and action buttons, dismissible notices,
 * an optional history card and the members card. The caller passes in the state holders, and this
 * code reads and writes them directly. Most taps here only set flags or counters, such as
 * confirmOpen, manageMenuOpen, the pull fields and retryCount. The members card gets the same
 * pendingAction and infoNotice, so its actions can mark the header busy and post notices above it.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.people.PeopleGroups
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Notice
import kotlinx.coroutines.CoroutineScope

// Profile body of the group info page: header, notices, history card and member card.
@Composable
internal fun ColumnScope.GroupInfoProfileBody(
    track: ProfileHeaderTrack,
    members: List<People.Member>,
    personId: String,
    photoRef: PeopleFiles.Ref?,
    pull: PhotoPull,
    hideChat: Boolean,
    onChat: () -> Unit,
    muted: Boolean,
    onMute: () -> Unit,
    rights: PeopleGroups.Rights,
    coverHeight: Dp,
    name: String,
    alive: Boolean,
    avatar: ImageBitmap?,
    avatarOffset: Float,
    confirmOpen: MutableState<Boolean>,
    pendingAction: MutableState<String?>,
    manageMenuOpen: MutableState<Boolean>,
    infoNotice: MutableState<String?>,
    secondNotice: MutableState<String?>,
    errorText: MutableState<String?>,
    retryCount: MutableIntState,
    historyVisibleState: MutableState<Boolean?>,
    historyItems: List<People.Member>,
    memberFilter: MutableState<Boolean>,
    groupTitle: String,
    filteredMembers: List<People.Person>,
    onMemberClick: ((People.Person) -> Unit)?,
    searchQuery: String,
    selectedIds: Set<String>,
    sortState: State<Map<String, String>>,
    filterState: MutableState<String?>,
    selectionState: MutableState<String?>,
    scope: CoroutineScope,
    client: HappierClient,
    historyState: MutableState<Int>,
) {
    // The header's width comes from coverHeight, its initials from name and its status line from
    // the member count. It shows as busy only while pendingAction is "photo" or "leave".
    ProfileHeader(
        modifier = Modifier.profileHeader(track),
        width = coverHeight,
        name = name,
        status = membersLine(members.size),
        tone = personTone(personId),
        dark = alive,
        picture = avatar,
        initials = name,
        personId = personId,
        open = avatarOffset,
        onAvatar = {
            if (avatar != null) {
                // If a picture is loaded, tapping the avatar toggles the photo pull. If there is
                // no picture, only users with manage rights get the manage menu, and the tap does
                // nothing for everyone else.
                pull.toggle()
            } else if (rights.manage) {
                manageMenuOpen.value = true
            }
        },
        buttons = listOfNotNull(
            if (!hideChat) {
                // When hideChat is set, this branch yields null and listOfNotNull drops it, so the
                // button row has one button fewer instead of an empty slot.
                HeaderButton("Чат", Icons.AutoMirrored.Outlined.Chat, onChat)
            } else {
                null
            },
            muteButton(muted, onMute),
            if (rights.owner) {
                // Owners get Delete and everyone else gets Leave. Both buttons only set
                // confirmOpen, so the actual delete or leave happens wherever that flag is
                // handled.
                HeaderButton("Удалить", Icons.Outlined.DeleteOutline) {
                    confirmOpen.value = true
                }
            } else {
                HeaderButton("Покинуть", Icons.AutoMirrored.Outlined.ExitToApp) {
                    confirmOpen.value = true
                }
            },
        ),
        busy = pendingAction.value == "photo" ||
            pendingAction.value == "leave",
        onDistance = { pull.distance = it },
        onFull = if (photoRef != null) {
            {
                // The full-view handler exists only when photoRef is non-null; otherwise onFull is
                // passed as null.
                pull.full = true
            }
        } else {
            null
        },
    )
    Spacer(Modifier.height(12.dp))
    Column(Modifier.padding(horizontal = 12.dp)) {
        // Each of the two upper notices clears its own state when tapped, so it disappears on the
        // next recomposition. Only infoNotice passes true as the second Notice argument.
        infoNotice.value?.let {
            Box(Modifier.clickable { infoNotice.value = null }) {
                Notice(it, true)
            }
        }
        secondNotice.value?.let {
            Box(Modifier.clickable { secondNotice.value = null }) {
                Notice(it)
            }
        }
        // The error notice cannot be dismissed by a tap. Its "Повторить" action only increments
        // retryCount, and this function never clears errorText.
        errorText.value?.let {
            Notice(it, true, "Повторить") { retryCount.intValue += 1 }
        }
        // takeIf turns the value into null when the user has manage rights. The card therefore
        // shows only when the state is non-null and rights.manage is false; for example, true with
        // manage rights hides it.
        val historyVisible =
            historyVisibleState.value?.takeIf { !rights.manage }
        if (historyVisible != null) {
            PeopleCard {
                PeopleItemRow(
                    title = "История для новых участников",
                    subtitle = PeopleGroups.historyHint(historyVisible),
                    icon = Icons.Outlined.History,
                    color = RowColors.Violet,
                    trailing = {
                        AppText(
                            PeopleGroups.historyLabel(historyVisible),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            typography = MaterialTheme.typography.bodyLarge,
                        )
                    },
                )
            }
            // This spacer is inside the if, so no gap is left when the history card is hidden.
            Spacer(Modifier.height(12.dp))
        }
        PeopleCard {
            GroupMembersCardContent(
                rights,
                historyItems,
                memberFilter,
                groupTitle,
                filteredMembers,
                onMemberClick,
                searchQuery,
                selectedIds,
                sortState,
                filterState,
                selectionState,
                pendingAction,
                scope,
                client,
                personId,
                infoNotice,
                historyState,
            )
        }
        // The final 4.dp spacer is inside the padded column and applies even when no notice or
        // history card is shown.
        Spacer(Modifier.height(4.dp))
    }
}
