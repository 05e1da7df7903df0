package com.zenmerex.app.core.player

import java.io.File

/**
 * Возвращает локальный файл трека: из кэша, а если его там нет — скачивает и
 * сохраняет в кэш.
 */
internal suspend fun openLocal(item: PlayItem): File {
    val f = NowPlaying.files ?: error("нет места для файла")
    if (!item.available()) error("Трек больше недоступен")
    // On a miss, the fetched file is stored under the same cacheKey, so later calls hit the cache.
    return f.cached(item.cacheKey)
        ?: item.fetch { f.keep(item.cacheKey, item.name, it) }
}
