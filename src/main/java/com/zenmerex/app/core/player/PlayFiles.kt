/*
 * Keeps a bounded on-disk cache of playable files named by a sanitized id plus a hash; keep copies
 * or re-encodes a source into it, cached finds it again, and trim evicts the oldest.
 */
package com.zenmerex.app.core.player

import com.zenmerex.app.core.voice.ImaAdpcm
import com.zenmerex.app.core.voice.PcmWav
import com.zenmerex.app.platform.moveReplacing
import java.io.File

/** Локальный кэш воспроизведения. */
class PlayFiles(private val dir: File) {
    fun cached(id: String): File? =
        dir.listFiles { file -> file.name.startsWith("${key(id)}.") && !file.name.endsWith(".part") }
            ?.firstOrNull()?.takeIf { it.length() > 0 }

    fun keep(id: String, name: String, source: File): File {
        // An existing non-empty copy wins, so the source is not read again.
        cached(id)?.let { return it }
        dir.mkdirs()
        val ext = name.substringAfterLast('.', "").lowercase().takeIf { it.isNotEmpty() && it.length <= 5 } ?: "bin"
        // Small WAV-like files go to the ADPCM decoder, and a non-null result is stored as plain
        // PCM WAV.
        val pcm = if ((ext == "wav" || ext == "wave" || ext == "bin") && source.length() <= VOICE_MAX_BYTES)
            ImaAdpcm.decodeWav(source.readBytes())
        else
            null
        val file = File(dir, "${key(id)}.${if (pcm != null) "wav" else ext}")
        val part = File(dir, "${file.name}.part")
        // Writing to .part first means cached never matches a half-written file.
        if (pcm != null) part.writeBytes(pcmWav(pcm)) else source.copyTo(part, overwrite = true)
        moveReplacing(part, file, true)
        trim()
        return file
    }

    fun clear() { dir.listFiles()?.forEach { it.delete() } }

    private fun trim() {
        // Counts every finished file in the directory, not only this id's, and keeps the 24 newest
        // by modification time.
        dir.listFiles { file -> !file.name.endsWith(".part") }?.sortedByDescending { it.lastModified() }?.drop(KEEP)
            ?.forEach { it.delete() }
    }

    companion object {
        const val KEEP = 24
        const val VOICE_MAX_BYTES = 12L * 1024 * 1024

        fun key(id: String): String {
            var hash = 1125899906842597L
            for (ch in id) hash = 31 * hash + ch.code
            // For example, "ab/c.mp3" keeps "abcmp3", joined by a dash to the low 48 bits of the
            // hash in hex.
            return "${id.filter(Char::isLetterOrDigit).takeLast(24)}-${(hash and 0xFFFFFFFFFFFF).toString(16)}"
        }

        fun pcmWav(pcm: ImaAdpcm.Pcm): ByteArray = ByteArray(44 + pcm.samples.size * 2).also {
            PcmWav.header(it.size - 44, pcm.rate).copyInto(it)
            var off = 44
            for (sample in pcm.samples) {
                val value = sample.toInt()
                // Samples are written little-endian, low byte first, after the 44 bytes reserved
                // for the header.
                it[off++] = value.toByte()
                it[off++] = (value shr 8).toByte()
            }
        }
    }
}
