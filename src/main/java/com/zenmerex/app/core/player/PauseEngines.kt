package com.zenmerex.app.core.player

/**
 * Separate runCatching blocks mean one engine failing still lets the other pause.
 */
private fun NowPlaying.pauseEngines() {
    runCatching { engine?.pause() }
    runCatching { roundEngine?.pause() }
}
