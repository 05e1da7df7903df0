package com.zenmerex.app.ui.chat

import androidx.compose.ui.graphics.ImageBitmap
import java.util.HashMap
import java.util.LinkedHashMap

/** Кэш распакованных паттернов в памяти: превью без ограничения, полные — не больше двух. */
internal object PatternCache {
    private val big = LinkedHashMap<String, ImageBitmap>()
    private val small = HashMap<String, ImageBitmap>()
    fun peek(id: String?, preview: Boolean): ImageBitmap? {
        if (id == null) return null
        return synchronized(this) { if (preview) small[id] else big[id] }
    }

    suspend fun get(id: String, preview: Boolean, load: suspend () -> ImageBitmap?): ImageBitmap? {
        // Two concurrent misses for one id both call load, and the later store wins.
        peek(id, preview)?.let { return it }
        val bmp = load() ?: return null
        synchronized(this) {
            if (preview) small[id] = bmp else {
                // Перевставка двигает ключ в конец; вытесняются самые старые.
                big.remove(id); big[id] = bmp
                // Only the two most recently stored full patterns are kept, while previews are
                // never evicted.
                while (big.size > 2) big.remove(big.keys.first())
            }
        }
        return bmp
    }
}
