package com.zenmerex.app.ui.video

import com.zenmerex.app.core.player.MediaFocus
import com.zenmerex.app.ui.files.FileTarget
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds at most one video engine that keeps playing after its file view closes
 * (the mini-player).
 *
 * One value, not a list: opening a second replaces the first, and asking again for
 * the video already held hands its engine back instead of making a second copy.
 */
object VideoHost {

    /** What is currently playing off-screen, and how to put it back. */
    class Mini(
        val key: String,
        val engine: VideoEngine,
        val target: FileTarget,
        val file: File,
        /** Held alongside the engine and closed with it. */
        val lease: AutoCloseable?,
    )

    private val _mini = MutableStateFlow<Mini?>(null)
    val mini: StateFlow<Mini?> = _mini

    /**
     * Give [key]'s file back its engine, or make one if this file was never minimized.
     *
     * The second value is the lease the caller now owns and must close.
     */
    fun engineFor(key: String, file: File): Pair<VideoEngine, AutoCloseable?> {
        val m = _mini.value
        if (m != null && m.key == key) {
            _mini.value = null // it is on screen again, so it stops being the mini-player
            return m.engine to m.lease
        }
        // A freshly opened engine has no lease, so the caller has nothing extra to close.
        return openVideoEngine(file) to null
    }

    /**
     * Keep this one playing; closing the view minimized it instead of ending it.
     * If ANOTHER video was minimized before, that one is closed first - one at a time.
     */
    fun toMini(m: Mini) {
        // The new value is published before the old one is closed, so observers never see a
        // released engine as current.
        val old = _mini.value
        _mini.value = m
        // The identity check keeps a repeat toMini with the same Mini from releasing the engine it
        // has just stored.
        if (old != null && old !== m) old.close()
    }

    /** Ends the minimized session, releasing its engine and lease. */
    fun closeMini() {
        // The session is released before the value is cleared.
        _mini.value?.close()
        _mini.value = null
    }

    private fun Mini.close() {
        engine.release()
        MediaFocus.release(engine)
        // A failing lease close is swallowed, so it never propagates to toMini or closeMini.
        runCatching { lease?.close() }
    }
}
