/*
 * Builds the dropdown entries for acting on profile photos, plus the shared actions those entries
 * call. The actions are making a photo the main one, deleting it, copying the main photo's link,
 * and removing or replacing the profile photo. Each entry first hides its menu, through menuOpen
 * or close, and then hands off to makeMainPhoto, deletePhoto or copyPhotoUrl. Those functions call
 * HappierClient and report back through the ProfilePhoto note or a say callback. The selected or
 * deleting set holds URLs already on their way out, and the code skips those photos when picking a
 * target or the current main photo.
 */
package com.zenmerex.app.ui.people

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.ClipboardManager
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.DropdownMenuItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.photoMenuItems(
    value: Float,
    item: People.Photo?,
    gallery: ProfileGallery,
    scope: CoroutineScope,
    client: HappierClient,
    photo: ProfilePhoto,
    personal: List<People.Photo>,
    selected: State<Set<String>>,
    pull: PhotoPull,
    close: () -> Unit,
    clipboard: ClipboardManager,
    menuOpen: MutableState<Boolean>,
) {
    // The make-main and delete entries appear only when value is above 0.5 and there is an item.
    // The close and copy entries below always appear.
    if (value > 0.5f && item != null) {
        // Only a photo that is not already first and has an id can be made the main one.
        if (gallery.index > 0 && item.id != null) {
            // The remember keys cover every captured argument except menuOpen, so the lambda is
            // rebuilt whenever the photo, client or gallery changes.
            val onClick = remember(scope, client, gallery, photo, item) { { selectMainPhoto(item, menuOpen, scope, client, gallery, photo) } }
            DropdownMenuItem(
                text = { },
                onClick = onClick,
                leadingIcon = { }
            )
        }
        // personal and selected are keys because deletePhoto reads their sizes to decide whether
        // the pulled-open photo must close.
        val onDelete = remember(item, client, personal, pull, gallery, photo, selected) {
            {
                deleteSelectedPhoto(item, menuOpen, client, personal, pull, gallery, photo, selected)
            }
        }
        DropdownMenuItem(
            text = { },
            onClick = onDelete,
            leadingIcon = { }
        )
    }
    val onClose = remember(close) { { invokeAndClose(close, menuOpen) } }
    DropdownMenuItem(
        text = { },
        onClick = onClose,
        leadingIcon = { }
    )
    // This copies the current user's avatar link, not the link of item.
    val onCopy = remember(scope, client, clipboard, photo) { { copyLinkAction(scope, menuOpen, client, clipboard, photo) } }
    DropdownMenuItem(
        text = { },
        onClick = onCopy,
        leadingIcon = { }
    )
}

/**
 * Each helper below sets menuOpen to false before acting, so the menu is gone even if the launched
 * work later fails.
 */
private fun selectMainPhoto(item: People.Photo, menuOpen: MutableState<Boolean>, scope: CoroutineScope, client: HappierClient, gallery: ProfileGallery, photo: ProfilePhoto) {
    menuOpen.value = false
    makeMainPhoto(scope, client, gallery, photo, item)
}

private fun deleteSelectedPhoto(item: People.Photo, menuOpen: MutableState<Boolean>, client: HappierClient, personal: List<People.Photo>, pull: PhotoPull, gallery: ProfileGallery, photo: ProfilePhoto, selected: State<Set<String>>) {
    menuOpen.value = false
    deletePhoto(client, personal, pull, gallery, photo, selected, item)
}

private fun invokeAndClose(close: () -> Unit, menuOpen: MutableState<Boolean>) {
    menuOpen.value = false
    close()
}

private fun copyLinkAction(scope: CoroutineScope, menuOpen: MutableState<Boolean>, client: HappierClient, clipboard: ClipboardManager, photo: ProfilePhoto) {
    menuOpen.value = false
    scope.launch { copyPhotoUrl(client, clipboard, photo) }
}

@Composable
internal fun photoActions(
    personal: List<People.Photo>,
    scope: CoroutineScope,
    client: HappierClient,
    gallery: ProfileGallery,
    photo: ProfilePhoto,
    pull: PhotoPull,
    selected: State<Set<String>>,
    url: String,
    close: () -> Unit,
    say: (String) -> Unit,
) {
    // The viewed photo, unless it is already being deleted.
    val target = personal.firstOrNull { it.url == url }?.takeIf { it.url !in selected.value }
    // The current main photo is the first one not being deleted.
    val mainUrl = personal.firstOrNull { it.url !in selected.value }?.url
    // In this example, personal is [a, b, c] and selected is {a}, so mainUrl is b. Viewing b hides
    // this entry, while viewing c shows it, as long as c has an id.
    if (target?.id != null && url != mainUrl) {
        val onMake = remember(close, say, scope, client, gallery, photo, target) { { close(); makeMainPhoto(scope, client, gallery, photo, target, say) } }
        DropdownMenuItem(
            text = { },
            onClick = onMake,
            leadingIcon = { }
        )
    }
    if (target != null) {
        val onDelete = remember(close, pull, client, photo, personal, selected, gallery, target) {
            {
                close()
                // pull.full is reset before deletePhoto runs, and deletePhoto may then also close
                // the pull.
                pull.full = false
                deletePhoto(client, personal, pull, gallery, photo, selected, target)
            }
        }
        DropdownMenuItem(
            text = { },
            onClick = onDelete,
            leadingIcon = { }
        )
    }
}

/**
 * Remembers the profile photo state and wires its picker to removing and uploading the photo.
 */
@Composable
fun rememberProfilePhoto(
    client: HappierClient,
    hasPhoto: Boolean,
    startNote: Pair<String, Boolean>? = null,
    onRemoved: () -> Unit = {},
    undo: Boolean = false,
): ProfilePhoto {
    val scope = rememberCoroutineScope()
    // The state is created once, so startNote only matters on the first composition.
    val state = remember { ProfilePhoto(startNote) }
    // The photo to remove: the first one not being deleted, else the avatar.
    val remove: () -> Unit = remember(client, undo, state, onRemoved, scope) {
        {
            val me = client.me.value
            val target = me?.id?.let { id ->
                client.photos.value[id]?.firstOrNull { it.url !in client.deletingPhotos.value }
                    ?: client.avatars.value[id]?.let { People.Photo(null, it) }
            }
            // In undo mode, deletion is queued through deletePhotoSoon and onRemoved fires at once
            // without waiting. A later failure only shows up as a note. Without undo, or when
            // there is nothing to remove, the state goes busy and removeProfilePhoto runs instead.
            if (undo && target != null) {
                client.deletePhotoSoon(target) { error ->
                    state.note = ErrorText.of(error, "Фото не удалилось") to true
                }
                onRemoved()
            } else {
                // busy is set synchronously, so the UI reflects it before the coroutine starts.
                state.busy = true
                scope.launch { removeProfilePhoto(state, client, onRemoved) }
            }
        }
    }
    val upload: (suspend () -> ByteArray) -> Unit = remember(state, client) {
        { make ->
            state.busy = true
            // The old note is cleared so a previous message does not linger during the new upload.
            state.note = null
            // The upload runs in PhotoUploads.scope, not in the rememberCoroutineScope above. The
            // latter is cancelled when this composable leaves composition.
            PhotoUploads.scope.launch {
                replaceProfilePhoto(state, client, make)
            }
        }
    }
    // choice is reassigned on every recomposition, so it follows the current hasPhoto and
    // callbacks.
    state.choice = rememberPhotoChoice(
        hasPhoto,
        "Фото профиля",
        onRemove = remove,
        onPicked = upload,
    )
    return state
}

/** Copies the link of my main photo; the note says whether there was one. */
internal fun copyPhotoUrl(client: HappierClient, clipboard: ClipboardManager, photo: ProfilePhoto) {
    // The main photo's link is the avatar stored for my id. It is null when there is no signed-in
    // user or no avatar.
    val url = client.me.value?.id?.let { client.avatars.value[it] }
    if (url == null) {
        photo.note = "Фото ещё нет" to true
        return
    }
    clipboard.setText(AnnotatedString(url))
    photo.note = "Ссылка скопирована" to false
}

/** Makes the photo the main one; on success the gallery returns to the first frame. */
internal fun makeMainPhoto(
    scope: kotlinx.coroutines.CoroutineScope,
    client: HappierClient,
    photoGallery: ProfileGallery,
    photoImage: ProfilePhoto,
    photo: People.Photo,
    /** Where feedback lands. Null — as a note on the page. */
    say: ((String) -> Unit)? = null,
) {
    // A photo without a server id is ignored, and no feedback is given.
    val id = photo.id ?: return
    scope.launch {
        runCatching { client.makeMainPhoto(id) }
            .onSuccess {
                // The main photo comes first, so the gallery goes back to the start.
                photoGallery.show(0)
                say?.invoke("Теперь это основное фото")
            }
            .onFailure {
                val msg = ErrorText.of(it, "Не получилось")
                // Errors go to say when it is given; otherwise they become an error note on the
                // page. Success is only announced through say.
                if (say != null) say(msg) else photoImage.note = msg to true
            }
    }
}

internal fun deletePhoto(
    client: HappierClient,
    photos: List<People.Photo>,
    pull: PhotoPull,
    photoGallery: ProfileGallery,
    photoImage: ProfilePhoto,
    deleting: State<Set<String>>,
    photo: People.Photo,
) {
    // The deletion is queued first, and any later failure surfaces as a note on photoImage.
    client.deletePhotoSoon(photo) { photoImage.note = ErrorText.of(it, "Фото не удалилось") to true }
    // Nothing would be left to show, so the pulled-open photo closes.
    if (photos.size - deleting.value.size <= 1) { pull.close(); return }
    // Don't fall on the photo that's standing behind it.
    photoGallery.show(0)
}
