package com.zenmerex.app.ui.files

import com.zenmerex.app.core.contracts.ActionOutcome
import com.zenmerex.app.core.contracts.MediaLease
import java.io.File

/** The lease of a completed outcome, or a [MediaReadException] with the reason it was not given. */
fun ActionOutcome<out MediaLease>.leaseOrThrow(): MediaLease = when (this) {
    is ActionOutcome.Completed -> value
    is ActionOutcome.Unavailable -> throw MediaReadException(reason)
    is ActionOutcome.Failed -> throw MediaReadException(reason)
    else -> error("Файл недоступен")
}

/** A local file used directly, or a full or thumbnail fetch from MediaRepository. */
suspend fun acquireMedia(
    target: FileTarget,
    files: RemoteFiles?,
    thumbnail: Boolean = false,
    refresh: Boolean = false,
    maxEdgePx: Int = 480,
    onProgress: (Float) -> Unit = {},
): MediaLease {
    val binding = target.media
    if (binding == null) {
        // A local path counts only if it names an existing regular file; otherwise the file is
        // fetched through files, and with no files this fails.
        val local = target.localPath?.let(::File)?.takeIf { it.isFile }
            ?: (files ?: error("Файл недоступен")).get(target, refresh, onProgress)
        return object : MediaLease {
            override val file = local
            override fun close() = Unit
        }
    }
    if (refresh) binding.repository.invalidate(binding.handle)
    // maxEdgePx matters only for thumbnails, and onProgress is never called on this path.
    val outcome = if (thumbnail) {
        binding.repository.thumbnail(binding.handle, maxEdgePx)
    } else {
        binding.repository.materialize(binding.handle)
    }
    return outcome.leaseOrThrow()
}
