/*
 * Resumes the engine for the item's kind, restarting from 0 when within 50 ms of the end.
 */
package com.zenmerex.app.core.player

internal fun NowPlaying.resumeEngine(gen: Long, state: NowState) {
    if (gen != generation) return
    runCatching {
        engineOf(state.item.kind)?.run {
            // Дослушанный до конца трек начинаем сначала.
            if (state.durationMs > 0 && state.positionMs >= state.durationMs - 50) seekTo(0)
            play()
        }
    }
}
