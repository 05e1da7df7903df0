package com.zenmerex.app.core.player

/** Ставит на паузу движок трека из [state], если поколение не сменилось; ошибки глушатся. */
internal fun pauseEngine(gen: Long, state: NowState) {
    // Stale request: the engine of this kind may already be playing a newer track.
    if (gen != NowPlaying.generation) return
    runCatching { NowPlaying.engineOf(state.item.kind)?.pause() }
}
