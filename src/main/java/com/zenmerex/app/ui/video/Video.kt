package com.zenmerex.app.ui.video

/** Toggles between play and pause. */
fun VideoEngine.toggle() {
    val s = state.value
    when {
        s.playing -> pause()
        // At the end, rewind and go - otherwise the button does nothing, which looks broken.
        s.ended || (s.durationMs > 0 && s.positionMs >= s.durationMs) -> {
            seekTo(0)
            play()
        }
        else -> play()
    }
}
