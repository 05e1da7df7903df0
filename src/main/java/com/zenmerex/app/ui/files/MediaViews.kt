package com.zenmerex.app.ui.files

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.chat.MessageAction

/** Upper bound, in bytes, for fetching a video's cover frame (20 MiB). */
const val VIDEO_COVER_FETCH_MAX: Long = 20L * 1024 * 1024

/**
 * The host that presents a tapped or attached media file. Outside the app tree (previews, tests)
 * there is none, so nothing is presented.
 */
val LocalPresentedMedia: ProvidableCompositionLocal<PresentedMedia?> =
    staticCompositionLocalOf { null }

private val AttachmentsMax = 420.dp

/**
 * Mounts the attachment behind [target] with the [LocalPresentedMedia] host while [ready] holds,
 * and closes the mount when the effect leaves composition or its keys change.
 */
@Composable
internal fun PresentMedia(target: FileTarget?, ready: Boolean, valid: () -> Boolean = { true }) {
    val media = LocalPresentedMedia.current
    // Read through updated state so the mount's validity check always calls the latest lambda
    // without restarting the effect.
    val currentValid by rememberUpdatedState(valid)
    // Changing the host, the target's media or readiness closes the old mount before a new one
    // opens.
    DisposableEffect(media, target?.media, ready) {
        val mounted: AutoCloseable? = if (ready) {
            // A missing host, media or handle leaves nothing mounted, so disposal does nothing.
            target?.media?.handle?.let { handle -> media?.mount(handle) { currentValid() } }
        } else {
            null
        }
        onDispose { mounted?.close() }
    }
}

/** The live action list for one file card; empty when there is no target. */
@Composable
fun rememberFileMenu(target: FileTarget?): () -> List<MessageAction> {
    val menus = rememberFileMenus()
    // The lambda queries the menus when called, not when remembered, so the actions stay current.
    return remember(target, menus) {
        { if (target == null) emptyList() else menus.of(target) }
    }
}

/** Builds the shared [FileMenus] from the save, forward and chat-save locals plus the revealer. */
@Composable
fun rememberFileMenus(): FileMenus {
    val save = LocalSaveFile.current
    val forward = LocalForwardFile.current
    val saves = LocalChatSaves.current
    val revealer = rememberRevealer()
    return remember(save, forward, saves, revealer) { FileMenus(save, forward, saves, revealer) }
}

internal fun revealAction(r: Revealer, target: FileTarget): MessageAction =
    MessageAction("Показать в проводнике", Icons.Outlined.FolderOpen) { r.reveal(target) }

/**
 * The reveal-only menu: null without a revealer or a target; otherwise it offers the reveal
 * action only while the revealer finds a local file for [target].
 */
@Composable
internal fun rememberRevealMenu(target: FileTarget?): (() -> List<MessageAction>)? {
    // No revealer yields no menu at all, rather than an empty one.
    val revealer = rememberRevealer() ?: return null
    if (target == null) return null
    return remember(target, revealer) {
        {
            // The local-file check runs every time the list is built, so the reveal action follows
            // the file's current presence.
            listOfNotNull(
                revealer.takeIf { finder -> finder.fileFor(target) != null }?.let { finder -> revealAction(finder, target) },
            )
        }
    }
}
