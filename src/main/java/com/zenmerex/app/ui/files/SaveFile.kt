package com.zenmerex.app.ui.files

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

import com.zenmerex.app.core.contracts.MediaLease
import com.zenmerex.app.core.net.ErrorText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Registers and recalls where the app itself put a saved copy. Null unless provided. */
val LocalSavedCopies = compositionLocalOf<SavedCopyRegistry?> { null }

/** The chat's save state. Null unless provided. */
val LocalChatSaves = compositionLocalOf<ChatSaves?> { null }

/**
 * Run one save: reuse a recorded copy that still exists, otherwise fetch the file and keep it on
 * the phone, falling back to the system's "where?" picker when it cannot be kept directly or the
 * request asks where. The outcome is reported through [onDone].
 */
@Composable
fun SaveFile(request: SaveRequest, saves: ChatSaves? = null, onDone: (String?, Boolean) -> Unit) {
    val files = LocalRemoteFiles.current
    // The save runs in a long effect keyed on the id, so it always calls the latest onDone without
    // restarting when the caller changes.
    val done by rememberUpdatedState(onDone)
    val target = request.target
    val id = request.id
    // The fetch's open file, closed when this request goes away.
    val lease = remember(id) { mutableStateOf<MediaLease?>(null) }
    DisposableEffect(id) { onDispose { lease.value?.close(); lease.value = null } }
    val actions = rememberFileActions(
        target = target,
        onCancel = { done(null, true) },
        onKept = { t, k -> k.handle?.let { handle -> saves?.kept(t, handle) } },
        onNotice = { msg -> done(msg, !msg.startsWith("Не ")) },
    )
    LaunchedEffect(id) {
        try {
            // A recorded copy is reused unless the person asked where to save.
            val handle = if (request.askWhere) null else saves?.savedCopy(target)
            if (handle != null) {
                // The recorded copy counts only if it still exists.
                if (withContext(Dispatchers.IO) { actions.savedExists(handle) }) {
                    done(
                        "Уже сохранено: ${savedPlace(handle, target)}",
                        true,
                    )
                    return@LaunchedEffect
                }
                saves?.forget(target) // the file is gone, so is its record
            }
            saves?.step(target, SaveStep(0f))
            val kept = acquireMedia(target, files, onProgress = { saves?.step(target, SaveStep(it)) })
                .also { lease.value = it }
                .file
            saves?.step(target, SaveStep(null, true)) // fetched
            // A request that asks where never tries to keep the file directly, so it always goes
            // to the picker.
            val kept2 = kept.takeIf { !request.askWhere }?.let { actions.keep(it) }
            if (kept2 == null) {
                // Not kept directly: let the person pick where the fetched file goes.
                actions.saveAs(kept)
            } else {
                kept2.handle?.let { h -> saves?.kept(target, h) }
                done("Сохранено: ${kept2.where}", true)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a request that goes away stops quietly instead of being
            // reported as a failed save.
            throw e
        } catch (e: Exception) {
            done("Не сохранилось: ${ErrorText.of(e)}", false)
        }
    }
}

/** Where a saved copy is shown to be on the phone. */
fun savedPlace(handle: String, t: FileTarget) = t.phonePlace

/** Runs a save for every request in the chat's queue, reporting each outcome through [onNotice]. */
@Composable
fun ChatSavesHost(saves: ChatSaves, onNotice: (String) -> Unit) {
    for (request in saves.asked.toList()) {
        // Keying on the id ties each save's state and effects to its request, so removing one
        // request does not restart the others.
        key(request.id) {
            // The success flag is not used here; every outcome ends the request.
            SaveFile(request = request, saves = saves) { notice, _ ->
                saves.finished(request)
                if (notice != null) onNotice(notice)
            }
        }
    }
}
