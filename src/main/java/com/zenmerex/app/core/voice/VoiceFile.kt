package com.zenmerex.app.core.voice

import com.zenmerex.app.core.player.PlayFiles
import java.io.File

/**
 * Shared voice-file handling: detect WAV, normalize a container (video / Matroska / any audio) to WAV PCM,
 * and keep only the speech in it.
 */
object VoiceFile {
    /**
     * Output rate of asWav, and also its minimum length: one second of samples.
     */
    const val RATE: Int = 24000

    /// Already a WAV (RIFF/WAVE header)?
    fun isWav(bytes: ByteArray): Boolean =
        bytes.size >= 12 && bytes.copyOfRange(0, 4).decodeToString() == "RIFF" &&
            bytes.copyOfRange(8, 12).decodeToString() == "WAVE"

    /// Normalize to WAV: a WAV passes through; anything else is decoded (at most 60 seconds of it) to
    /// speech PCM at RATE and wrapped. Null when less than a second of speech is left.
    fun asWav(bytes: ByteArray, tmp: File): ByteArray? {
        // WAV input is returned untouched, with no speech trimming or resampling.
        if (isWav(bytes)) return bytes
        return try {
            // The decoder reads from a path, so the bytes go to tmp, which is deleted whether or
            // not decoding succeeds.
            tmp.writeBytes(bytes)
            videoSpeech(tmp, RATE, 60)?.takeIf { it.size >= RATE }
                ?.let { PlayFiles.pcmWav(ImaAdpcm.Pcm(it, RATE)) }
        } finally {
            runCatching { tmp.delete() }
        }
    }
}
