/*
 * Keeps at most 48 decoded pictures by key, dropping the least recently stored first; reading an
 * entry doesn't change its place.
 */
package com.zenmerex.app.ui.common

import androidx.compose.ui.graphics.ImageBitmap

import java.util.LinkedHashMap

/** LRU of decoded pictures, at most 48 entries. */
internal object WebPictures {
    private val kept = LinkedHashMap<String, ImageBitmap>()
    fun get(key: String): ImageBitmap? = synchronized(this) { kept[key] }
    fun set(key: String, bmp: ImageBitmap) = synchronized(this) {
        // Removing first moves a re-stored key to the newest end.
        kept.remove(key); kept[key] = bmp
        while (kept.size > 48) kept.remove(kept.keys.first())
    }
}
