package com.zenmerex.app.ui.files

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Resolve a [FileTarget] to a local file.
 *
 * Resolution order:
 *  1. [local], if it exists on disk;
 *  2. the target's `localPath`, if it exists on disk;
 *  3. the remote cache via [RemoteFiles.cached];
 *  4. finally acquire it via `acquireMedia`. Unless a fetch was explicitly asked
 *     for, this only happens when its size is known and at most [fetchMax].
 *
 * The acquired lease is closed when it is replaced or when the effect is disposed.
 */
@Composable
fun rememberMediaFile(target: FileTarget?, local: File?, fetchMax: Long = 20 * 1024 * 1024): MediaFileState {
    val remote = LocalRemoteFiles.current
    val binding = target?.media
    val path = target?.path
    // The disk and cache lookups rerun only when one of these keys changes.
    val state = remember(binding, path, local?.path) {
        val cached = local?.takeIf { it.exists() }                                            // 1
            ?: target?.localPath?.let { File(it).takeIf(File::exists) }                       // 2
            ?: target?.let { remote?.cached(it) }                                   // 3
        MediaFileState(cached)
    }
    val bridge = remember(binding, path) { mutableStateOf<com.zenmerex.app.core.contracts.MediaLease?>(null) }
    // The held lease is closed when binding or path changes or when leaving composition.
    DisposableEffect(binding, path) { onDispose { bridge.value?.close() } }
    val asked = state.asked
    // Keying on asked reruns the effect when it changes, so a fetch can go past the size limit.
    LaunchedEffect(state, asked) {
        if (state.file != null || target == null) return@LaunchedEffect
        // Unless a fetch was asked for, only fetch when the size is known and within fetchMax.
        if (state.asked == 0 && (target.sizeBytes ?: Long.MAX_VALUE) > fetchMax) return@LaunchedEffect
        state.loading = true
        state.failed = false
        // runCatching also catches coroutine cancellation, so that is rethrown to let the effect
        // stop rather than be marked as failed.
        runCatching { acquireMedia(target, remote) }
            .onSuccess {
                // Close the previous lease before keeping the new one so it is not leaked.
                bridge.value?.close()
                bridge.value = it
                state.file = it.file
            }
            .onFailure { if (it is CancellationException) throw it; state.failed = true }
        state.loading = false
    }
    return state
}
