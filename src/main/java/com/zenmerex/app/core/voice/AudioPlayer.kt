package com.zenmerex.app.core.voice

/**
 * Plays what the server sends as an answer, as chunks of PCM.
 */
interface AudioPlayer {
    /** Waits for what has been queued. */
    fun drain()

    /** Appends a chunk played at [rate]. */
    fun play(pcm: ShortArray, rate: Int)

    /** Abandons what is still waiting to sound. */
    fun stop()

    /** Sets the playback gain. */
    fun gain(level: Float) {}

    /** How many samples have actually sounded, or `null` when that is not known. */
    fun playedFrames(): Long? = null
}
