package com.zenmerex.app.ui.video

import androidx.compose.runtime.DisposableEffectResult

import com.zenmerex.app.core.player.MediaFocus

/** Tear the engine down as its composable leaves the screen. */
class EngineReleaseOnDispose(private val engine: VideoEngine) : DisposableEffectResult {
    override fun dispose() {
        // The engine is released last, only after RoundAutoplay and MediaFocus have let go of it.
        RoundAutoplay.release(engine)
        MediaFocus.release(engine)
        engine.release()
    }
}
