/*
 * Snapshot of player state; two derived properties give the played fraction and the frame aspect
 * ratio, with fallbacks when duration or size is unknown.
 */
package com.zenmerex.app.ui.video

/** Состояние плеера. */
data class VideoState(
    val ready: Boolean = false,
    val playing: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val width: Int = 0,
    val height: Int = 0,
    val buffering: Boolean = false,
    val ended: Boolean = false,
    val volume: Float = 1f,
    val error: String? = null,
) {
    /**
     * Played fraction clamped to 0..1, e.g. 30000 of 120000 ms gives 0.25; zero duration gives 0.
     */
    val part: Float get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    /**
     * Width over height, e.g. 1920x1080 gives about 1.78; null until both sides are positive.
     */
    val ratio: Float? get() = if (width > 0 && height > 0) width.toFloat() / height else null
}
