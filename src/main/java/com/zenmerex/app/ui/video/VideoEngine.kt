package com.zenmerex.app.ui.video

import kotlinx.coroutines.flow.StateFlow

/**
 * Plays one video; callers drive it through this small surface, and a screen can
 * keep more than one alive at once.
 */
interface VideoEngine {
    /**
     * toggle reads playing, ended, positionMs and durationMs from this.
     */
    val state: StateFlow<VideoState>

    fun play()
    fun pause()
    fun seekTo(ms: Long)

    /** Live viewing speed. Default no-op. */
    fun setSpeed(speed: Float) {}
    fun setVolume(volume: Float)
    fun setLooping(looping: Boolean)
    fun release()
}
