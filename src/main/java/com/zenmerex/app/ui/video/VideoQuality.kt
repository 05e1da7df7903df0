package com.zenmerex.app.ui.video

/** Качество сжатия отправляемых видео: короткая сторона кадра и целевой битрейт. */
enum class VideoQuality(val id: String, val label: String, val shortSide: Int, val bitrate: Int) {
    P720("720", "720p", 720, 2_500_000),
    P1080("1080", "1080p", 1_080, 5_000_000);

    companion object {
        /**
         * An unknown or null id falls back to P720, so a stale setting still resolves.
         */
        fun of(id: String?): VideoQuality = entries.find { it.id == id } ?: P720
    }
}
