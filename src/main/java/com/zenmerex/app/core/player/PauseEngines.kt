/*
 * Pauses both engines separately, so one throwing cannot skip the other.
 */
package com.zenmerex.app.core.player

internal fun NowPlaying.stopEngines() {
    runCatching { engine?.pause() }
    runCatching { roundEngine?.pause() }
}
