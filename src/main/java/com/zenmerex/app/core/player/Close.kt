package com.zenmerex.app.core.player

/** Освободить оба движка, игнорируя их ошибки, и обнулить ссылки на них. */
internal fun NowPlaying.closeEngine() {
    // A failing release must not keep the other engine alive.
    runCatching { engine?.release() }
    engine = null
    runCatching { roundEngine?.release() }
    roundEngine = null
}
