/*
 * Seeks the kind's engine unless a newer generation took over; errors are dropped.
 */
package com.zenmerex.app.core.player

internal fun NowPlaying.seekEngine(gen: Long, state: NowState, to: Long) {
    if (gen != generation) return
    runCatching { engineOf(state.item.kind)?.seekTo(to) }
}
