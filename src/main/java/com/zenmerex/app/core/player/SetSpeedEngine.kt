/*
 * Sets the speed on the kind's engine with no generation check; errors are ignored.
 */
package com.zenmerex.app.core.player

internal fun NowPlaying.setEngineSpeed(kind: PlayKind, x: Float) {
    runCatching { engineOf(kind)?.setSpeed(x) }
}
