package com.zenmerex.app.core.player

private fun NowPlaying.seekToEngine(gen: Long, state: NowState, to: Long) {
    // A call from an outdated generation is ignored; engine errors are swallowed.
    if (gen != generation) return
    runCatching { engineOf(state.item.kind)?.seekTo(to) }
}
