package com.zenmerex.app.core.player

/** Per-kind playback speed persistence. */
interface SpeedStore {
    /**
     * Speed is stored separately for each PlayKind.
     */
    fun speed(kind: PlayKind): Float
    fun setSpeed(kind: PlayKind, speed: Float)
}
