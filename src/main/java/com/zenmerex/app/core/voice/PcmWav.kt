package com.zenmerex.app.core.voice

import com.zenmerex.app.platform.moveReplacing
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.ceil
import kotlin.math.floor

/**
 * File arithmetic for PCM16 WAV recordings: the header bytes, the duration a file holds, and
 * turning a half-written recording into a playable one.
 */
internal object PcmWav {

    /** Bytes of a canonical PCM header — the position the samples start at. */
    const val HEADER = 44

    /** Byte ceiling for a dictation clip: the largest data size kept below what a signed 32-bit header field can hold. */
    const val DICTATION_LIMIT_BYTES = Int.MAX_VALUE - 1 - HEADER

    /** Byte ceiling for the recording as a whole: 600 s of 16-bit mono at 16 kHz. */
    const val LIMIT_BYTES = 32_000 * 600

    /** Sample rate in Hz. */
    const val RATE = 16_000

    /** The canonical 44-byte PCM16 mono header. */
    fun header(dataBytes: Int, rate: Int = RATE): ByteArray =
        ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".encodeToByteArray()).putInt(dataBytes + HEADER - 8).put("WAVE".encodeToByteArray())
            .put("fmt ".encodeToByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".encodeToByteArray()).putInt(dataBytes)
            .array()

    /**
     * The duration the file actually contains, in ms, taken from its length rather than from the
     * header: a recording that was never ended has a placeholder header.
     */
    fun durationMs(file: File): Long =
        (file.length() - HEADER).coerceAtLeast(0) / 2 * 1000 / RATE

    /**
     * Downmixes interleaved samples to mono and resamples them to [to] Hz: a box average over the
     * source window when shrinking, linear interpolation otherwise.
     */
    fun speech(samples: ShortArray, rate: Int, channels: Int, to: Int = RATE): ShortArray {
        // Bad rate or channel count, or no samples, gives an empty result rather than an
        // exception.
        if (rate <= 0 || channels <= 0 || samples.isEmpty()) return ShortArray(0)
        // A trailing partial frame is dropped: 5 samples in stereo give 2 frames.
        val frames = samples.size / channels
        val mono = FloatArray(frames) { frame ->
            var total = 0
            for (channel in 0 until channels) total += samples[frame * channels + channel]
            total.toFloat() / channels
        }
        // Equal rates only downmix; the average is truncated toward zero.
        if (rate == to) return ShortArray(frames) { mono[it].toInt().toShort() }
        // Source frames per output sample. Example: 48000 to 16000 gives step 3, half 1.5, and
        // output i averages frames 3i-1..3i+1.
        val step = rate.toDouble() / to
        val out = ShortArray((frames / step).toInt())
        // The floor of 0.5 keeps the window to about one frame when upsampling, so it usually
        // falls through to interpolation below.
        val half = (step / 2).coerceAtLeast(0.5)
        for (i in out.indices) {
            val centre = i * step
            val lo = ceil(centre - half).toInt().coerceAtLeast(0)
            val hi = floor(centre + half).toInt().coerceAtMost(frames - 1)
            val value = if (hi > lo) {
                var total = 0f
                for (k in lo..hi) total += mono[k]
                total / (hi - lo + 1)
            } else {
                // Clamping at the last frame makes the tail repeat that frame instead of reading
                // past the array.
                val nearest = centre.toInt().coerceAtMost(frames - 1)
                val next = (nearest + 1).coerceAtMost(frames - 1)
                val weight = (centre - nearest).toFloat()
                mono[nearest] * (1f - weight) + mono[next] * weight
            }
            // Values are clamped to the 16-bit range before narrowing, so an average never wraps.
            out[i] = value.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return out
    }

    /**
     * The recording as one plain PCM16 WAV in place, with the header set for the measured samples.
     * Null when the file carries no samples or the rewritten copy can't be moved into place.
     */
    fun plain(file: File): File? {
        val source = LongSpeech.sound(file, false) ?: return null
        if (source.samples <= 0) return null
        var left = source.samples * 2
        // Samples already start right after a canonical header, so trim and rewrite the header in
        // place with no copy.
        if (source.at == HEADER.toLong()) {
            RandomAccessFile(file, "rw").use {
                // Drops any bytes past the measured samples.
                it.setLength(HEADER + left)
                it.seek(0)
                it.write(header(left.toInt(), source.rate))
            }
            return file
        }
        // The copy sits next to the recording, then replaces it.
        val target = File(file.path + ".plain")
        // Copy only the measured PCM region behind a fresh header.
        RandomAccessFile(file, "r").use { input ->
            RandomAccessFile(target, "rw").use { output ->
                output.setLength(0)
                output.write(header(left.toInt(), source.rate))
                input.seek(source.at)
                val buffer = ByteArray(64 * 1024)
                while (left > 0) {
                    val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                    if (read <= 0) break
                    output.write(buffer, 0, read)
                    left -= read
                }
            }
        }
        return try {
            target.moveReplacing(file, true)
            file
        } catch (e: Exception) {
            target.delete()
            null
        }
    }

    /**
     * Rewrite the header so the file's own length becomes its declared one — the repair for a
     * recording whose header was never patched. Returns false when the file is shorter than a
     * header or the rewrite fails.
     */
    fun repair(file: File): Boolean = runCatching {
        // Too short to hold a header: the file is left untouched.
        if (file.length() < HEADER) return@runCatching false
        RandomAccessFile(file, "rw").use { raf ->
            // Clamp to what the 4-byte size fields can declare and keep whole samples.
            val data = (minOf(raf.length(), Int.MAX_VALUE.toLong() - 1) - HEADER).toInt() and 1.inv()
            raf.setLength((HEADER + data).toLong())
            raf.seek(0)
            raf.write(header(data))
        }
        true
    }.getOrDefault(false)
}
