/*
 * A process-wide holder that exposes the current VideoEngine and a bubble count as read-only
 * StateFlows. Writes go only through the internal set and shown.
 */
package com.zenmerex.app.ui.video

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * 檔案放映機（[RoundEngine]）開好的 VideoEngine 在這裡共享出去；
 * 同時記錄目前畫面上的濱靠氣泡數。
 */
object RoundPlayback {
    /** 目前在放的 VideoEngine：null＝沒在放。 */
    private val _video = MutableStateFlow<VideoEngine?>(null)
    val video: StateFlow<VideoEngine?> = _video

    private val _frames = MutableStateFlow(0)

    /** 目前出現在畫面上的氣泡數（不低於 0）。 */
    val bubbles: StateFlow<Int> = _frames

    /** 氣泡出現 +1、散場 −1，最低為 0。 */
    internal fun shown(on: Boolean) { _frames.update { (it + if (on) 1 else -1).coerceAtLeast(0) } }
    /** 僅 [RoundEngine] 開檔／散場時設定。 */
    internal fun set(engine: VideoEngine?) { _video.value = engine }
}
