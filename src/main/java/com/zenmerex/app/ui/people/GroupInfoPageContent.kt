/*
 * Lays out a group's profile page in the given constraints: a scrolling body whose nested scroll
 * feeds the photo pull, with a top bar composed after it so it draws on top. The mutable state
 * holders are shared with the body, and the bar's buttons and menu only flip flags such as
 * manageOpen, menuOpen, addOpen and leaveOpen for other code to react to. Which actions appear
 * depends on the rights flags.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.people.PeopleGroups
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.DropdownMenu
import com.zenmerex.app.ui.common.DropdownMenuItem
import com.zenmerex.app.ui.common.IconButton
import kotlinx.coroutines.CoroutineScope

// Content of the group info page: the scrolling profile body and the top bar
// with the manage button and the actions menu.
@Composable
internal fun BoxWithConstraintsScope.GroupInfoPageContent(
    bitmap: ImageBitmap?,
    pull: PhotoPull,
    track: ProfileHeaderTrack,
    header: @Composable BoxScope.() -> Unit,
    title: String,
    members: List<People.Member>,
    solidBar: Boolean,
    onBack: () -> Unit,
    showBack: Boolean,
    avatarId: String,
    avatarRef: PeopleFiles.Ref?,
    canEditAvatar: Boolean,
    onEditAvatar: () -> Unit,
    rights: PeopleGroups.Rights,
    loading: Boolean,
    leaveOpen: MutableState<Boolean>,
    renameOpen: MutableState<String?>,
    manageOpen: MutableState<Boolean>,
    nameDraft: MutableState<String?>,
    saving: MutableState<String?>,
    errorText: MutableState<String?>,
    selectedTab: MutableIntState,
    pendingMember: MutableState<Boolean?>,
    contacts: List<People.Member>,
    addOpen: MutableState<Boolean>,
    selfActor: String,
    badges: List<People.Person>,
    onOpenMember: ((People.Person) -> Unit)?,
    convId: String,
    onlineActors: Set<String>,
    policyState: State<Map<String, String>>,
    removing: MutableState<String?>,
    removeTarget: MutableState<String?>,
    scope: CoroutineScope,
    client: HappierClient,
    avatarUploading: MutableState<Int>,
    menuOpen: MutableState<Boolean>,
) {
    // The available width from BoxWithConstraintsScope, handed to the body for its layout.
    val width = maxWidth
    // The photo only opens when there is a bitmap to show.
    val open = if (bitmap != null) pull.open else 0f
    // Computed once and used twice: as the body's top padding and, in pixels, for the header check
    // below, so both agree on the bar's height.
    val barHeight = profileBarHeight()
    // The bar height is converted from dp to pixels with the current density before the track is
    // asked about it; the result feeds the bar's solid flag.
    val underBar = track.under(with(LocalDensity.current) { barHeight.toPx() })
    // clipToBounds keeps the body from drawing outside the box, and nestedScroll routes scroll
    // deltas through pull.connection so pulling can drive the photo.
    PeopleProfileBody(
        Modifier.fillMaxSize().clipToBounds().nestedScroll(pull.connection),
        topPadding = barHeight,
    ) {
        // Arguments are positional, so their order must match the body's parameters; open here is
        // the gated value, so the body sees 0 when there is no bitmap.
        GroupInfoProfileBody(
            track, members, avatarId, avatarRef, pull, showBack, onBack, canEditAvatar, onEditAvatar, rights,
            width, title, loading, bitmap, open, leaveOpen, renameOpen, manageOpen, nameDraft, saving, errorText,
            selectedTab, pendingMember, contacts, addOpen, selfActor, badges, onOpenMember, convId, onlineActors,
            policyState, removing, removeTarget, scope, client, avatarUploading,
        )
    }
    // The bar is solid when solidBar is set or underBar is false; with solidBar false and underBar
    // true it is not.
    ProfileTopBar(
        title,
        membersLine(members.size),
        solidBar || !underBar,
        onBack,
        false,
        showBack,
    ) {
        // The edit button appears only with manage rights and just raises manageOpen.
        if (rights.manage) {
            IconButton(onClick = { manageOpen.value = true }) {
                Icon(Icons.Outlined.Edit, contentDescription = null)
            }
        }
        // Wrapping the button and menu in one Box anchors the dropdown to the button.
        Box {
            IconButton(onClick = { menuOpen.value = true }) {
                Icon(Icons.Outlined.MoreVert, contentDescription = null)
            }
            // Visibility follows menuOpen alone; dismissing resets it.
            DropdownMenu(
                expanded = menuOpen.value,
                onDismissRequest = { menuOpen.value = false },
            ) {
                // Each item closes the menu before raising its own flag, so the menu and the next
                // step are never open together.
                if (rights.add) {
                    DropdownMenuItem(
                        text = { AppText("Добавить") },
                        onClick = {
                            menuOpen.value = false
                            addOpen.value = true
                        },
                        leadingIcon = { Icon(Icons.Outlined.PersonAdd, contentDescription = null) },
                    )
                }
                // Always shown; only its label and icon switch on owner rights, while both cases
                // raise the same leaveOpen flag.
                DropdownMenuItem(
                    text = {
                        AppText(
                            if (rights.owner) "Удалить группу" else "Покинуть группу",
                            color = MaterialTheme.colorScheme.error,
                        )
                    },
                    onClick = {
                        menuOpen.value = false
                        leaveOpen.value = true
                    },
                    leadingIcon = {
                        Icon(
                            if (rights.owner) Icons.Outlined.DeleteOutline else Icons.AutoMirrored.Outlined.ExitToApp,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.error,
                        )
                    },
                )
            }
        }
    }
}
