package com.zenmerex.app.ui.video

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A video engine that plays nothing and reports [why] in its state.
 */
class UnplayableVideo(why: String) : VideoEngine {
    /**
     * The state is set once and never changes; every control, release included, does nothing.
     */
    override val state: StateFlow<VideoState> = MutableStateFlow(VideoState(error = why))
    override fun play() = Unit
    override fun pause() = Unit
    override fun seekTo(ms: Long) = Unit
    override fun setLooping(looping: Boolean) = Unit
    override fun setVolume(volume: Float) = Unit
    override fun release() = Unit
}
