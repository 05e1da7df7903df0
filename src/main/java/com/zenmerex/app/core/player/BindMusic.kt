package com.zenmerex.app.core.player

import com.zenmerex.app.core.net.ErrorText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Следить за изменениями источника и перечитывать его список, пока источник
 * не сменился (gen совпадает с sourceGeneration).
 */
internal suspend fun NowPlaying.watchMusic(source: MusicSource, gen: Long) {
    // Cancellation is rethrown below, so stopping this collector is never recorded as a music
    // error.
    try {
        source.changes.collect { _ ->
            val more = withContext(Dispatchers.Default) { source.snapshot() }
            if (gen == sourceGeneration) updateMusic(source.chat, more)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        if (gen == sourceGeneration) {
            // Ошибка догрузки записывается только в _music.
            _music.update { it.copy(error = ErrorText.of(e, "Не удалось обновить музыку")) }
        }
    }
}
