package com.zenmerex.app.core.player

/** Очистить хранилище файлов, игнорируя ошибки. */
internal fun NowPlaying.forgetWipe(store: PlayFiles) {
    // Any exception from clear() is swallowed, never reaching the caller.
    runCatching { store.clear() }
}
