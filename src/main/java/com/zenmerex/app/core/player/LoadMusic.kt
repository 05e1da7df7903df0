/*
 * Loads an entire music source into NowPlaying's music state, setting loading and error around the
 * work. The result, an error and the clearing of loading apply only while gen still equals
 * sourceGeneration, so a stale load cannot overwrite a newer one.
 */
package com.zenmerex.app.core.player

import com.zenmerex.app.core.net.ErrorText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Грузит весь источник музыки и обновляет очередь, если поколение источника за это
 * время не сменилось.
 */
internal suspend fun loadMusicSource(source: MusicSource, gen: Long) {
    NowPlaying._music.update { it.copy(loading = true, error = null) }
    try {
        source.loadAll()
        // Items are built on Dispatchers.Default, only after loadAll has finished.
        val items = withContext(Dispatchers.Default) { loadMusicItems(source) }
        if (gen == NowPlaying.sourceGeneration) NowPlaying.updateMusic(source.chat, items)
    } catch (ce: CancellationException) {
        // Отмена не считается ошибкой загрузки.
        throw ce
    } catch (t: Throwable) {
        if (gen == NowPlaying.sourceGeneration)
            NowPlaying._music.update { it.copy(error = ErrorText.of(t, "Не удалось загрузить музыку")) }
    } finally {
        // Runs on success, failure and cancellation alike, but a newer generation keeps its own
        // loading flag.
        if (gen == NowPlaying.sourceGeneration) NowPlaying._music.update { it.copy(loading = false) }
    }
}
