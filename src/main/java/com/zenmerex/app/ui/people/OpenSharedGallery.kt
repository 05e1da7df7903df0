/*
 * Builds gallery items from a chat's shared-media library. It keeps Media-tab entries,
 * de-duplicated by message key, and maps each to an already loaded message. These go to
 * peopleGallery with a header naming the peer, sender names from nameOf, and cancellation checks
 * bound to the caller's coroutine.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.State

import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.model.SharedMediaEntry
import com.zenmerex.app.core.model.SharedMediaTab
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Собирает элементы галереи из медиа общей библиотеки чата. */
internal suspend fun openSharedGallery(
    probe: PeopleGalleryPreparationProbe?,
    entries: List<SharedMediaEntry>,
    client: HappierClient,
    contents: SessionMessageContents,
    peerName: String,
    libraryMessages: Map<String, People.Message>,
    members: List<People.Member>,
    me: State<People.Profile?>,
    names: State<Map<String, String>>,
): List<PeopleGalleryItem> {
    // The optional probe hook runs before any filtering or building starts.
    probe?.beforeBuild?.invoke()
    // checkCancelled uses this captured context; ensureActive throws CancellationException once
    // the calling coroutine has been cancelled.
    val context = currentCoroutineContext()
    // Later duplicates are dropped, keeping the first entry for each key: keys a, b, a become a,
    // b.
    val mediaEntries = entries.filter { it.tab == SharedMediaTab.Media }.distinctBy { it.messageKey }
    // Entries whose message is missing from libraryMessages are skipped, so the gallery may hold
    // fewer items than mediaEntries.
    val media = mediaEntries.mapNotNull { libraryMessages[it.messageKey] }
    return peopleGallery(
        client = client,
        contents = contents,
        messages = media,
        nameFor = { nameOf(members, peerName, me, names, it) },
        header = "из чата с $peerName",
        checkCancelled = { context.ensureActive() },
    )
}
