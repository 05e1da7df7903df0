package com.zenmerex.app.core.player

/** Поставить на паузу и скрыть плеер. */
internal fun NowPlaying.interruptNow() {
    pause()
    // Unlike close(), the engines are not released here.
    playerShown.value = null
}
