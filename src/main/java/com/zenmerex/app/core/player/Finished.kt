package com.zenmerex.app.core.player

import kotlinx.coroutines.flow.update

/** Доиграл: дождаться дочитывания источника и запустить следующую запись или закрыть плеер. */
internal suspend fun NowPlaying.awaitMoreMusic(gen: Long) {
    sourceLoad?.join() // nextIndex() должен видеть дочитанный список
    // Generation is rechecked after the join, because playback may change while waiting.
    if (gen != generation) return
    val next = nextIndex()
    // Ошибка музыки переносится в состояние плеера вместо перехода дальше.
    if (_music.value.error != null) {
        // The player stays open showing the error.
        _state.update { it?.copy(error = _music.value.error) }
    } else {
        if (next >= 0) play(queue, next) else close()
    }
}
