/*
 * Rejects files over 12582912 bytes or whose six-byte header fails GifFrames.isGif, then loads the
 * frames; any thrown exception also yields null.
 */
package com.zenmerex.app.ui.files

import com.zenmerex.app.core.image.GifFrames
import com.zenmerex.app.ui.common.GifPictures
import java.io.File

/** 读文件头判断是否 GIF 并加载（>12MB 或非 GIF/加载失败 → null）。 */
private suspend fun loadGifPictures(f: File): GifPictures? = runCatching {
    val head = ByteArray(6).also { f.inputStream().use { s -> s.read(it) } }
    if (f.length() > 12582912L || !GifFrames.isGif(head)) return null
    GifPictures.load(f.path, f.readBytes(), 1024)
}.getOrNull()
