package com.zenmerex.app.core.player

import kotlinx.coroutines.delay

/**
 * Для музыки ничего не делать; иначе через 4 секунды закрыть плеер, если
 * воспроизведение то же и ошибка всё ещё показана.
 */
internal suspend fun NowPlaying.dropFailed(gen: Long) {
    if (_state.value?.item?.kind == PlayKind.Music) return
    delay(4_000)
    // Skipped if a newer playback started or the error was cleared.
    if (gen == generation && _state.value?.error != null) close()
}
