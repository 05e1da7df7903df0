package com.zenmerex.app.ui.people

import androidx.compose.ui.graphics.ImageBitmap
import com.zenmerex.app.platform.LruMap

/** Кэш картинок людей по ключу: LRU не больше чем на 12 записей, доступ синхронизирован. */
object PeopleImages {
    /** The longest side a chat picture is decoded at. */
    const val DECODE_EDGE_PX = 2048

    /**
     * The cap comes from removeEldestEntry: a put that brings size to 13 drops the eldest entry.
     */
    private val map = object : LruMap<String, ImageBitmap>(16) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?): Boolean =
            size > 12
    }

    /**
     * Reads take the same lock as put.
     */
    fun get(key: String): ImageBitmap? = synchronized(this) {
        map[key]
    }

    fun put(key: String, image: ImageBitmap) {
        synchronized(this) {
            map[key] = image
        }
    }
}
