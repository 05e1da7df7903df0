/*
 * Loads chat background bitmaps for Compose: pattern masks come from app assets through
 * PatternCache, and wallpapers come from a folder under the app's files directory. Each composable
 * uses produceState keyed on its inputs, so changing them restarts the load, and decoding runs on
 * Dispatchers.IO.
 */
package com.zenmerex.app.ui.chat

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import com.zenmerex.app.ui.files.decodeImage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberPatternMask(
    id: String?,
    small: Boolean,
): ImageBitmap? {
    val context = LocalContext.current.applicationContext
    // Start from whatever PatternCache already holds and re-run on any change of id or small.
    val mask by produceState(initialValue = PatternCache.peek(id, small), id, small) {
        // A null id sets the mask to null without touching the cache.
        value = id?.let {
            PatternCache.get(it, small) {
                withContext(Dispatchers.IO) {
                    // A missing asset or a failed decode becomes null instead of an exception.
                    runCatching {
                        context.assets.open("patterns/$it.png").use { stream ->
                            val opts =
                                BitmapFactory
                                    .Options()
                                    .apply {
                                        // Sample down 4x for small thumbnails.
                                        inSampleSize = if (small) 4 else 1
                                    }
                            // decodeStream returns null for data it cannot decode, so the result
                            // stays nullable.
                            BitmapFactory.decodeStream(stream, null, opts)?.asImageBitmap()
                        }
                    }.getOrNull()
                }
            }
        }
    }
    return mask
}

/** Caps the decode size: 480 for small previews, 2400 otherwise. */
@Composable
fun rememberWallpaperImage(
    name: String?,
    small: Boolean,
): ImageBitmap? {
    val context = LocalContext.current.applicationContext
    // Starts as null, so callers get null until the first decode finishes.
    val image by produceState<ImageBitmap?>(initialValue = null, name, small) {
        val file = name?.let { File(wallpaperDir(context), it) }
        value =
            if (file == null || !file.exists()) {
                null
            } else {
                withContext(Dispatchers.IO) { decodeImage(file, if (small) 480 else 2400) }
            }
    }
    return image
}

/**
 * mkdirs runs on every call, so the folder exists before files are read or written there.
 */
internal fun wallpaperDir(context: Context): File = File(context.filesDir, "wallpapers").apply { mkdirs() }
