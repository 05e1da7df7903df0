package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.theme.LocalAppTokens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Least scale of the header. */
private const val HEADER_LEAST_SCALE = 0.85f

@Composable
fun MyProfilePage(
    client: HappierClient,
    profile: People.Profile?,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onSettings: () -> Unit,
    onQr: () -> Unit,
    onUsername: () -> Unit,
    /** Opens with the photo already pulled open. */
    startExpanded: Boolean = false,
    /** Feedback handed over from the page that opened this one. */
    startNote: Pair<String, Boolean>? = null,
) {
    // This scope is cancelled when the page leaves the composition, taking unfinished photo
    // requests with it.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // ── The avatar ────────────────────────────────────────────────────
    val avatar = profile?.id?.let { LocalPersonAvatars.current[it] }
    // Photos being deleted, so they stop showing right away.
    val deleting = client.deletingPhotos.collectAsState()
    // All of the person's photos — main first. The store is keyed by
    // who a photo is of, so the page reads its entry once it arrives.
    val photos = profile?.id?.let { client.photos.collectAsState().value[it] }
        ?: emptyList()
    // ── The photo gallery ─────────────────────────────────────────────
    val gallery = profile?.id
        ?.let { rememberPersonPhotos(client, it, deleting.value) }
        ?: (rememberProfileGallery(emptyList<String>()) to null)
    // With no profile id the gallery is empty and the image is null, which leaves the photo pull
    // disabled.
    val (photoGallery, photoImage) = gallery
    // The photo record behind the frame the gallery shows.
    val shown = photoGallery.urls.getOrNull(photoGallery.index)
    // Null when the index is out of range or the photo store has no record for that URL yet.
    val heldPhoto = shown?.let { url -> photos.firstOrNull { it.url == url } }

    // The photo drag.
    val pull = rememberPhotoPull(startExpanded)
    // The photo can only be pulled open while there is an image to show.
    pull.enabled = photoImage != null
    // The pulled-open photo closes on back.
    BackHandler(pull.open > 0f) { pull.close() }
    val removing = remember { mutableStateOf(false) }
    // Picks and uploads a new profile photo.
    val choose = rememberProfilePhoto(client, avatar != null, startNote, { pull.close() }, true)

    // The tone is keyed by the id, falling back to the name.
    val who = profile?.id?.takeIf { it.isNotBlank() } ?: profile?.name ?: ""
    // An empty string is used when there is no profile at all.
    val tone = personTone(who)
    val dark = LocalAppTokens.current?.dark == true
    BoxWithConstraints(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        MyProfileBoxContent(
            photoImage, pull, profile, client, choose, onEdit, onSettings, tone, dark, photoGallery,
            onUsername, deleting, onBack, onQr, removing, heldPhoto, scope, photos, clipboard,
        )
    }
    // The full-screen photo viewer, over the page.
    if (pull.full) {
        // The viewer opens on the frame the page gallery is showing.
        ProfilePhotosViewer(
            photoGallery.urls,
            photoGallery.index,
            profile?.name ?: "Фото профиля",
            { pull.full = false },
        ) { url, dismiss, say ->
            photoActions(photos, scope, client, photoGallery, choose, pull, deleting, url, dismiss, say)
        }
    }
}

private fun myProfileFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setMyProfileFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

