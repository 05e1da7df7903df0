package com.zenmerex.app.ui.common

import androidx.compose.ui.graphics.ImageBitmap
import com.zenmerex.app.core.image.GifFrames
import com.zenmerex.app.ui.assistants.toImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Декодированный в подготовленные [ImageBitmap] гифка, переиспользуемый между появлениями.
 */
class GifPictures(
    val frames: List<ImageBitmap>,
    val delaysMs: List<Int>,
) {
    /**
     * Long avoids Int overflow: fifteen 1000×800 frames give 12,000,000 pixels, exactly
     * KEPT_PIXELS.
     */
    internal val pixels: Long get() = frames.sumOf { it.width.toLong() * it.height }

    companion object {
        /**
         * Декодированные гифки глобального кэша по ключу. Бюджет — в пикселях кадров:
         * при переполнении вытесняются самые давние.
         */
        private val kept = LinkedHashMap<String, GifPictures>()
        private const val KEPT_PIXELS = 12_000_000L

        /** Кэшированное без декодирования; null — ещё не загружали (или вытеснено). */
        fun cached(key: String): GifPictures? = synchronized(kept) {
            // Removing and re-adding moves the key to the end, so insertion order tracks recency.
            kept.remove(key)?.also { kept[key] = it } // re-insert = «недавно использовали»
        }

        fun forget(key: String) {
            synchronized(kept) { kept.remove(key) }
        }

        /** Декодирует гифку по байтам в фоне и кэширует; повторный вызов — мгновенный. */
        suspend fun load(key: String, bytes: ByteArray, maxSide: Int): GifPictures? {
            cached(key)?.let { return it }
            if (!GifFrames.isGif(bytes)) return null
            val pictures = withContext(Dispatchers.Default) {
                // A failed decode is not cached, so a later call decodes again.
                val decoded = GifFrames.decode(bytes, maxSide) ?: return@withContext null
                GifPictures(decoded.frames.map { it.toImageBitmap() }, decoded.delaysMs)
            } ?: return null
            return synchronized(kept) {
                kept[key] = pictures
                // Evicts oldest keys first; size > 1 keeps the newest entry even when it alone
                // exceeds the budget.
                while (kept.size > 1 && kept.values.sumOf { it.pixels } > KEPT_PIXELS) {
                    kept.remove(kept.keys.first())
                }
                pictures
            }
        }
    }
}
