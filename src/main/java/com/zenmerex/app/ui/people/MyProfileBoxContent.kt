/*
 * Lays out the user's own profile screen: a scrolling column holding the header, name card, undo
 * notice, photo note and hint, followed by a top bar. The top bar is declared after the column in
 * the same box, so it is drawn over the column's top. One PhotoPull is shared across the screen.
 * Its nested-scroll connection wraps the column, the header writes its distance and full flag and
 * toggles it, and its open fraction feeds both the header and the menu items. The menu's
 * visibility lives in the caller's MutableState: the overflow button sets it true and dismissal
 * sets it false.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AddAPhoto
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.DropdownMenu
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.Notice
import kotlinx.coroutines.CoroutineScope

/** Содержимое BoxWithConstraints страницы своего профиля: шапка, карточка имён,
 *  уведомление об удалённом фото, заметка, подсказка и верхняя панель с меню. */
@Composable
internal fun BoxWithConstraintsScope.MyProfileBoxContent(
    bitmap: ImageBitmap?,
    pull: PhotoPull,
    profile: People.Profile?,
    client: HappierClient,
    photo: ProfilePhoto,
    onEditClick: () -> Unit,
    onSettingsClick: () -> Unit,
    tone: PersonTone,
    isActive: Boolean,
    gallery: ProfileGallery,
    onUsernameClick: () -> Unit,
    deletedIds: State<Set<String>>,
    onBackClick: () -> Unit,
    onShareClick: () -> Unit,
    menu: MutableState<Boolean>,
    selectedPhoto: People.Photo?,
    scope: CoroutineScope,
    photos: List<People.Photo>,
    manager: ClipboardManager,
) {
    // maxWidth comes from the BoxWithConstraints scope and is passed to the header as its layout
    // width.
    val width = maxWidth
    // Шторка открывается только когда есть что показать.
    val open = if (bitmap != null) pull.open else 0f
    // The pull connection is attached outside verticalScroll, so it acts as a nested-scroll parent
    // and sees the column's scroll deltas before and after the column consumes them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .nestedScroll(pull.connection)
            .verticalScroll(rememberScrollState()),
    ) {
        // A null profile gives the title, the initials and the person id each their own fallback.
        val name = profile?.name ?: "Профиль"
        val initialsName = profile?.name ?: "?"
        val id = profile?.id ?: ""
        // The badge is keyed by the profile id, so it is looked up again under the real id once
        // the profile arrives.
        val badge = rememberPersonBadge(client, profile?.id ?: "")
        // Only the photo button wraps its action in a lambda; the edit and settings buttons pass
        // the caller's callbacks through unchanged.
        val buttons = listOf(
            HeaderButton("Выбрать фото", Icons.Outlined.AddAPhoto, { photo.open() }),
            HeaderButton("Изменить", Icons.Outlined.Edit, onEditClick),
            HeaderButton("Настройки", Icons.Outlined.Settings, onSettingsClick),
        )
        // Tapping the avatar toggles the shade when a bitmap is loaded and opens the photo picker
        // when there is none. For example, a user with no picture always gets the picker.
        ProfileHeader(
            width = width,
            name = name,
            status = "в сети",
            tone = tone,
            dark = isActive,
            picture = bitmap,
            initials = initialsName,
            personId = id,
            open = open,
            onAvatar = {
                if (bitmap != null) pull.toggle() else photo.open()
            },
            buttons = buttons,
            busy = photo.busy,
            onDistance = { pull.distance = it },
            gallery = gallery,
            onFull = { pull.full = true },
            badge = badge,
        )
        Spacer(Modifier.height(12.dp))
        PeopleCard(modifier = Modifier.padding(horizontal = 12.dp)) {
            // Without a username, this row shows a prompt in the primary colour instead of "@name"
            // in onSurface. Both cases route taps to onUsernameClick.
            PeopleInfoRow(
                profile?.username?.let { "@$it" } ?: "Задайте имя пользователя",
                "Имя пользователя",
                if (profile?.username == null) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurface,
                onUsernameClick,
            )
            // Tapping the display-name row reuses the edit action.
            PeopleInfoRow(profile?.name ?: "—", "Имя, которое видят друзья", onClick = onEditClick)
        }
        // Only the first id in the set gets an undo notice, so other deleted ids stay hidden until
        // the ones before them leave the set.
        deletedIds.value.firstOrNull()?.let { deletedId ->
            Box(Modifier.padding(horizontal = 12.dp)) {
                Notice(
                    "Фото удалено",
                    action = "Вернуть",
                    onAction = { client.undoDeletePhoto(deletedId) },
                )
            }
        }
        // The note is destructured as a text and an error flag. The flag chooses the error colour
        // over primary.
        photo.note?.let { (text, isError) ->
            AppText(
                text,
                Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            )
        }
        PeopleHint(
            "Фото открыто всем вашим друзьям и не шифруется. Переписка остаётся зашифрованной.",
            Modifier.padding(top = 4.dp, bottom = 24.dp),
        )
    }
    // statusBarsPadding keeps the back, share and menu buttons below the system status bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onBackClick) {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
        }
        // The weighted spacer pushes the share and menu buttons to the trailing edge.
        Spacer(Modifier.weight(1f))
        IconButton(onShareClick) {
            Icon(Icons.Outlined.Share, contentDescription = null)
        }
        // The Box wraps the overflow button so the dropdown is positioned against it.
        Box {
            IconButton({ menu.value = true }) {
                Icon(Icons.Outlined.MoreVert, contentDescription = null)
            }
            DropdownMenu(menu.value, { menu.value = false }) {
                // The menu items get the same open fraction as the header, which is 0 whenever no
                // bitmap is loaded. They also receive the menu state along with the shared pull,
                // gallery and deletion state.
                photoMenuItems(
                    open,
                    selectedPhoto,
                    gallery,
                    scope,
                    client,
                    photo,
                    photos,
                    deletedIds,
                    pull,
                    onUsernameClick,
                    manager,
                    menu,
                )
            }
        }
    }
}
