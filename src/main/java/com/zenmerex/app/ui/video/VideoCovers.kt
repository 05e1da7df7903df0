package com.zenmerex.app.ui.video

import com.zenmerex.app.platform.LruMap
import java.io.File

/**
 * Video probe results (with cover), cached per file path and size.
 */
object VideoCovers {
    /**
     * Once a 41st entry is added, the eldest entry is evicted.
     */
    private val map = object : LruMap<String, VideoProbe>(32) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, VideoProbe>?) =
            size > 40
    }

    /**
     * The length is part of the key, so a file rewritten to a new length is probed again. A
     * rewrite of the same length keeps the old probe.
     */
    private fun key(f: File) = "${f.path}|${f.length()}"

    fun cached(f: File): VideoProbe? = synchronized(this) { map[key(f)] }

    /** Probe once per (path,size); failures are not cached. */
    fun of(f: File, coverSide: Int = 480): VideoProbe? {
        cached(f)?.let { return it }
        // The probe runs outside the lock, so two callers may probe the same file at once; the
        // later write wins.
        val probed = runCatching { probeVideo(f, coverSide) }.getOrNull() ?: return null
        synchronized(this) { map[key(f)] = probed }
        return probed
    }
}
