package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.common.AvatarCropSheet
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

/**
 * The "change your photo" flow: open a photo sheet (choose from library / take a
 * photo / emoji avatar / remove), then crop the chosen photo into a square avatar with
 * [AvatarCropSheet]. The cropped or created JPEG bytes are handed to [onPicked]. Call
 * [PhotoChoice.open] from the "change" control.
 */
@Composable
fun rememberPhotoChoice(
    hasPhoto: Boolean,
    title: String,
    onRemove: () -> Unit,
    onPicked: (suspend () -> ByteArray) -> Unit,
): PhotoChoice {
    var sheetOpen by remember { mutableStateOf(false) }
    // Whether the emoji avatar maker is open.
    var emojiOpen by remember { mutableStateOf(false) }
    // Read the latest callbacks at call time, so lambdas remembered on an earlier
    // frame still reach the current onPicked/onRemove.
    val currentOnPicked = rememberUpdatedState(onPicked)
    val currentOnRemove = rememberUpdatedState(onRemove)
    // The picked photo awaiting the crop sheet, with its spool file.
    var pending by remember { mutableStateOf<PendingAvatarPhoto?>(null) }
    // Only the first picked source is kept; a new pick replaces any photo still waiting for the
    // crop.
    val picker = rememberPeoplePicker(
        onPicked = { sources, spool ->
            sources.firstOrNull()?.let { pending = PendingAvatarPhoto(source = it, spool = spool) }
        },
    )
    val photo = pending
    // Discard the held photo once it is replaced or cleared, or when this flow leaves
    // the composition. NonCancellable lets the cleanup run after cancellation.
    LaunchedEffect(photo) {
        val held = pending ?: return@LaunchedEffect
        // Suspends until photo changes or the flow leaves the composition, then discards the held
        // spool.
        try { awaitCancellation() } finally {
            withContext(NonCancellable) { held.close() }
        }
    }
    if (sheetOpen) {
        PhotoSourceSheet(
            title = title,
            hasPhoto = hasPhoto,
            hasCamera = picker.hasCamera,
            onDismiss = { sheetOpen = false },
            onGallery = { picker.pickPhotos() },
            onCamera = { picker.takePhoto() },
            onEmoji = { emojiOpen = true },
            onRemove = { currentOnRemove.value() },
        )
    }
    // Clearing pending on dismiss or crop closes this sheet and restarts the effect above, which
    // discards the photo.
    pending?.let { source ->
        val load = remember(source) { suspend { source.load() } }
        AvatarCropSheet(
            load = load,
            onDismiss = { pending = null },
            onCropped = { jpeg ->
                pending = null
                // Hand the cropped JPEG bytes to the caller, which owns the save.
                currentOnPicked.value { jpeg }
            },
        )
    }
    if (emojiOpen) {
        EmojiAvatarSheet(
            onDismiss = { emojiOpen = false },
            onDone = { jpeg ->
                emojiOpen = false
                // The created avatar flows through the same path as a photo crop.
                currentOnPicked.value { jpeg }
            },
        )
    }
    // Remembered with no keys, so callers get the same PhotoChoice on every recomposition; open
    // only sets sheetOpen.
    return remember { PhotoChoice { sheetOpen = true } }
}

/** Split a free-text name into the first + last fields of the editor. */
fun splitName(me: People.Profile?): Pair<String, String> {
    val first = me?.firstName?.trim().orEmpty()
    val last = me?.lastName?.trim().orEmpty()
    // An explicit last name wins, and both parts come back trimmed.
    if (last.isNotEmpty()) return first to last
    // No explicit last name — split the combined "full name" on the last space so a
    // two-word name opens as first + last rather than dumping into First alone.
    val space = first.lastIndexOf(' ')
    // "Ana Maria Silva" splits at index 9 into "Ana Maria" and "Silva". A single word, or an empty
    // name, stays in First with an empty Last.
    return if (space > 0) {
        first.substring(0, space).trim() to first.substring(space + 1).trim()
    } else {
        first to ""
    }
}
