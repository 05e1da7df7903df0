package com.zenmerex.app.core.player

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.net.ErrorText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

internal suspend fun NowPlaying.playItem(gen: Long, item: PlayItem, make: () -> PlayerEngine, speed: Float, startMs: Long) {
    // runCatching also catches CancellationException; it is skipped below rather than reported as
    // a failure.
    val result = runCatching {
        val f = withContext(Dispatchers.IO) { openLocal(item) }
        // Теги — после скачивания, в Dispatchers.IO, не на engine-треде.
        val tags = if (item.kind == PlayKind.Music) withContext(Dispatchers.IO) { readTags(f) }
                   else null
        withContext(engineThread) { openEngine(gen, item, make, f, speed, startMs, tags) }
    }
    // Пока открывали, могли переключиться на другой трек — тогда результат уже не нужен.
    if (gen != generation) return
    result.onFailure { e ->
        if (e is CancellationException) return@onFailure
        AppLog.w("Player", "could not play ${item.name}: ${e.message}")
        fail(gen, ErrorText.of(e, "не удалось открыть"))
    }.onSuccess { opened ->
        val (playerMs, tags) = opened ?: return@onSuccess
        // Длительность — от плеера, а если тот не отдал — из тегов, иначе из item.
        val duration = playerMs.takeIf { it > 0 } ?: tags?.durationMs ?: item.durationMs
        // meta keeps the full cover for the current state; only the cached copy drops oversized
        // covers.
        val meta = AudioTags.Info(tags?.title, tags?.artist, tags?.album, duration, tags?.cover)
        // В кэш _known обложку кладём, только если она не больше 300 КБ.
        val cached = AudioTags.Info(meta.title, meta.artist, meta.album, meta.durationMs,
            meta.cover?.takeIf { it.size <= 307_200 })
        // LRU на 60 записей: свежая запись идёт в конец, самые старые отбрасываются.
        _known.update { m ->
            val next = m - item.id + (item.id to cached)
            // Example: with 61 entries after insertion, drop(1) removes the first, oldest one.
            if (next.size > 60) next.entries.drop(next.size - 60).associate { it.key to it.value } else next
        }
        knownVersions[item.id] = item.cacheKey
        // Versions of ids evicted from _known are removed too.
        knownVersions.keys.retainAll(_known.value.keys)
        // Only the same item in the same generation is updated; a newer track's state is left
        // alone.
        _state.update { s -> if (s?.item?.id == item.id && gen == generation) s.copy(loading = false, durationMs = duration, tags = meta) else s }
        tick(gen)
    }
}
