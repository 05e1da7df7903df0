package com.zenmerex.app.ui.assistants

import androidx.compose.ui.graphics.ImageBitmap

import com.zenmerex.app.core.image.AvatarSizes
import com.zenmerex.app.core.image.Pixels

import java.util.Optional
import java.util.concurrent.ConcurrentHashMap

/** Decoded avatar faces, kept per side and path. */
object AvatarCache {
    /** Faces by "side@path"; an unreadable one is kept as empty. */
    private val faces = ConcurrentHashMap<String, Optional<ImageBitmap>>()

    /** The face of the first path that is readable and decodable, or null if none is. */
    fun get(paths: List<String>, side: Int, read: (String) -> Pixels?): ImageBitmap? =
        paths.firstNotNullOfOrNull { path -> faces.cut("$side@$path", { read(path) }, side) }

    /** The cached face for [key]; on a miss it is read and decoded once and stored. */
    private fun ConcurrentHashMap<String, Optional<ImageBitmap>>.cut(
        key: String, raw: () -> Pixels?, side: Int,
    ): ImageBitmap? = (get(key) ?: run {
        // A read or decode failure is stored as empty, so that path is not retried. When two
        // threads race, putIfAbsent keeps the first stored result.
        runCatching { raw()?.let { AvatarSizes.face(it, side).toImageBitmap() } }
            .getOrNull().let { Optional.ofNullable(it) }
            .let { putIfAbsent(key, it) ?: it }
    }).orElse(null)
}
