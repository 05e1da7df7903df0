package com.zenmerex.app.ui.common

import com.zenmerex.app.core.image.GifFrames
import java.io.File

/**
 * The animation of a GIF file, decoded and kept under [key] as [GifPictures.load] keeps it; null
 * for a file that is not a GIF or is too large to play (the file is then not read whole).
 */
suspend fun GifPictures.Companion.fromFile(file: File, key: String, maxSide: Int = 480): GifPictures? {
    cached(key)?.let { return it }
    if (file.length() > 12_582_912L) return null
    val head = ByteArray(6).also { bytes -> file.inputStream().use { it.read(bytes) } }
    if (!GifFrames.isGif(head)) return null
    return load(key, file.readBytes(), maxSide)
}
