package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.PcmWav

import java.io.File
import java.time.Instant
import java.time.ZoneId

/**
 * Display name for a saved recording: the start date and time taken from the
 * `rec-<epoch ms>.wav` stem (or the file's modification time), plus the length
 * rounded to whole minutes, at least one.
 */
internal fun recordingName(f: File): String {
    fun pad(v: Int) = "%02d".format(v)
    // A stem that isn't a number falls back to the modification time.
    val at = Instant.ofEpochMilli(f.name.removePrefix("rec-").removeSuffix(".wav").toLongOrNull() ?: f.lastModified())
        .atZone(ZoneId.systemDefault())
    // Adds half a minute to round: 89 999 ms gives 1, 90 000 gives 2.
    val min = ((PcmWav.durationMs(f) + 30_000) / 60_000).coerceAtLeast(1)
    return "Запись ${pad(at.dayOfMonth)}.${pad(at.monthValue)} ${pad(at.hour)}-${pad(at.minute)} - $min мин.wav"
}
