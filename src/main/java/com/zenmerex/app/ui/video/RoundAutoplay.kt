package com.zenmerex.app.ui.video

import androidx.compose.runtime.mutableIntStateOf

/**
 * Round frames in a chat play muted by themselves, but only one at a time: the first frame to ask
 * holds autoplay until it lets go; [freed] counts the releases so waiting frames ask again.
 */
internal object RoundAutoplay {
    private var holder: VideoEngine? = null

    /** Bumped each time autoplay is let go. */
    val freed = mutableIntStateOf(0)

    /** Whether [engine] may play by itself now: autoplay was free, or it already holds it. */
    fun take(engine: VideoEngine): Boolean {
        val now = holder
        if (now != null && now !== engine) return false
        holder = engine
        return true
    }

    /** [engine] no longer plays by itself; nothing happens when another holds autoplay. */
    fun release(engine: VideoEngine) {
        if (holder !== engine) return
        holder = null
        freed.intValue++
    }
}
