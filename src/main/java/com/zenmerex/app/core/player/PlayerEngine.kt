package com.zenmerex.app.core.player

import java.io.File

/**
 * Pure play-state core without Android dependencies; implementations live in the
 * platform layer.
 */
interface PlayerEngine {
    /**
     * The returned Long's meaning is set by each implementation.
     */
    fun open(file: File, kind: PlayKind): Long
    fun play()
    fun pause()
    fun seekTo(ms: Long)
    fun setSpeed(speed: Float)
    fun positionMs(): Long
    /**
     * Engines that do not override this report 0 as the duration.
     */
    fun durationMs(): Long = 0L
    fun ended(): Boolean
    fun release()
}
