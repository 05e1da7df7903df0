package com.zenmerex.app.ui.people

import com.zenmerex.app.core.voice.ImaAdpcm
import java.io.File
import kotlin.math.abs
import kotlin.math.sqrt

/** Builds a [VoiceClip] from a WAV file, or null if it can't be read or is shorter than half a second. */
object VoiceMaker {
    fun make(wav: File): VoiceClip? = runCatching {
        val clip = ImaAdpcm.readPcmWav(wav.readBytes()) ?: return null
        // Multiplied as Long so long recordings don't overflow Int; 48000 samples at 16000 Hz give
        // 3000 ms.
        val durationMs = (clip.samples.size.toLong() * 1000 / clip.rate).toInt()
        if (durationMs < 500) return null
        val columns = 40
        // Samples past columns * step are left out of the waveform.
        val step = maxOf(clip.samples.size / columns, 1)
        val wave = ByteArray(columns) { col ->
            var maxAbs = 0
            for (i in col * step until minOf((col + 1) * step, clip.samples.size)) {
                maxAbs = maxOf(maxAbs, abs(clip.samples[i].toInt()))
            }
            (sqrt(maxAbs / 32768.0) * 255).toInt().coerceIn(8, 255).toByte()
        }
        VoiceClip(ImaAdpcm.encodeWav(clip.samples, clip.rate), durationMs, wave)
    }.getOrNull()
}
