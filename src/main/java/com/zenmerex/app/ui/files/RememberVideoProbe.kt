/*
 * Supplies a VideoProbe for a file or remote target in Compose. It starts with the cached cover
 * probe and then fills in the rest from a launched effect. Local sources are tried first, then the
 * remote cache. Remote media is probed through a lease only when its size is known and is at most
 * 20 MiB.
 */
package com.zenmerex.app.ui.files

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zenmerex.app.ui.video.VideoCovers
import com.zenmerex.app.ui.video.VideoProbe
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Remembers a video probe for a local file or remote target and loads it in the background.
@Composable
fun rememberVideoProbe(target: FileTarget?, file: File?): VideoProbe? {
    val remoteFiles = LocalRemoteFiles.current
    val binding = target?.media
    val path = target?.path
    val filePath = file?.path
    // Keying on binding, path and filePath means any change discards the old probe and reseeds
    // from the cache.
    val probe: MutableState<VideoProbe?> = remember(binding, path, filePath) {
        mutableStateOf(file?.takeIf(File::exists)?.let(VideoCovers::cached))
    }
    val load: suspend CoroutineScope.() -> Unit = remember(probe, file, target, remoteFiles) {
        load@{
            // A probe already seeded from the cache, or loaded earlier, is kept, so no work is
            // repeated.
            if (probe.value != null) return@load
            // Any exception while resolving or probing leaves the probe null.
            probe.value = runCatching {
                val local = file?.takeIf(File::exists)
                    ?: target?.localPath?.let(::File)?.takeIf(File::exists)
                    ?: target?.let { remoteFiles?.cached(it) }
                when {
                    local != null -> withContext(Dispatchers.IO) { probeLocalFile(local) }
                    // Remote media larger than 20 MiB (or of unknown size) is not probed.
                    target == null || (target.sizeBytes ?: Long.MAX_VALUE) > 20_971_520L -> null
                    else -> acquireMedia(target, remoteFiles).use { lease ->
                        withContext(Dispatchers.IO) { probeLease(lease) }
                    }
                }
            }.getOrNull()
        }
    }
    // Restarts loading whenever the keys or the captured load lambda change.
    LaunchedEffect(binding, path, filePath, load)
    return probe.value
}
