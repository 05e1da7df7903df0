package com.zenmerex.app.core.voice

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Mono IMA ADPCM in WAV (format 0x11): four bits a sample, so voice goes over the wire at a
 * quarter of its 16-bit PCM size. Also reads plain 16-bit PCM WAV.
 */
object ImaAdpcm {
    /** 16-bit mono samples at [rate] Hz. */
    class Pcm(val samples: ShortArray, val rate: Int)

    private const val FORMAT_PCM = 1
    private const val FORMAT_IMA = 0x11
    private const val BLOCK = 512
    private const val PER_BLOCK = (BLOCK - 4) * 2 + 1

    private val STEPS = intArrayOf(
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
        73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449,
        494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272,
        2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493,
        10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767,
    )
    private val INDEX = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8)

    /** The chunks of a RIFF/WAVE file that matter here. */
    private class Wav(val format: Int, val channels: Int, val rate: Int, val blockAlign: Int, val bits: Int, val data: ByteBuffer)

    private fun parse(bytes: ByteArray): Wav? {
        if (bytes.size < 12 || String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF" ||
            String(bytes, 8, 4, Charsets.US_ASCII) != "WAVE") return null
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var at = 12
        var fmt: IntArray? = null
        while (at + 8 <= bytes.size) {
            val id = String(bytes, at, 4, Charsets.US_ASCII)
            val size = b.getInt(at + 4)
            val body = at + 8
            if (size < 0) return null
            when (id) {
                "fmt " -> if (size >= 16) fmt = intArrayOf(
                    b.getShort(body).toInt() and 0xFFFF, b.getShort(body + 2).toInt(), b.getInt(body + 4),
                    b.getShort(body + 12).toInt() and 0xFFFF, b.getShort(body + 14).toInt(),
                )
                "data" -> {
                    val f = fmt ?: return null
                    val len = minOf(size, bytes.size - body)
                    val data = ByteBuffer.wrap(bytes, body, len).slice().order(ByteOrder.LITTLE_ENDIAN)
                    return Wav(f[0], f[1], f[2], f[3], f[4], data)
                }
            }
            at = body + size + (size and 1)
        }
        return null
    }

    /** The samples of a mono 16-bit PCM WAV, or `null` for anything else. */
    fun readPcmWav(bytes: ByteArray): Pcm? {
        val w = parse(bytes) ?: return null
        if (w.format != FORMAT_PCM || w.channels != 1 || w.bits != 16 || w.rate <= 0) return null
        return Pcm(ShortArray(w.data.remaining() / 2) { w.data.getShort(it * 2) }, w.rate)
    }

    /** The samples of a mono IMA ADPCM WAV (or a plain PCM one), or `null` when it is neither. */
    fun decodeWav(bytes: ByteArray): Pcm? {
        val w = parse(bytes) ?: return null
        if (w.format == FORMAT_PCM) return readPcmWav(bytes)
        if (w.format != FORMAT_IMA || w.channels != 1 || w.blockAlign <= 4 || w.rate <= 0) return null
        val out = ShortArray(samplesIn(w.data.remaining(), w.blockAlign))
        var n = 0
        var at = 0
        val d = w.data
        while (at + 4 <= d.remaining()) {
            var predictor = d.getShort(at).toInt()
            var index = (d.get(at + 2).toInt() and 0xFF).coerceIn(0, 88)
            out[n++] = predictor.toShort()
            val end = minOf(at + w.blockAlign, d.remaining())
            for (i in at + 4 until end) {
                val byte = d.get(i).toInt() and 0xFF
                for (nibble in intArrayOf(byte and 0x0F, byte shr 4)) {
                    val step = STEPS[index]
                    var diff = step shr 3
                    if (nibble and 4 != 0) diff += step
                    if (nibble and 2 != 0) diff += step shr 1
                    if (nibble and 1 != 0) diff += step shr 2
                    predictor = (if (nibble and 8 != 0) predictor - diff else predictor + diff).coerceIn(-32768, 32767)
                    index = (index + INDEX[nibble]).coerceIn(0, 88)
                    if (n < out.size) out[n++] = predictor.toShort()
                }
            }
            at += w.blockAlign
        }
        return Pcm(if (n == out.size) out else out.copyOf(n), w.rate)
    }

    private fun samplesIn(dataBytes: Int, blockAlign: Int): Int {
        val full = dataBytes / blockAlign
        val rest = dataBytes % blockAlign
        return full * ((blockAlign - 4) * 2 + 1) + if (rest >= 4) (rest - 4) * 2 + 1 else 0
    }

    /** [samples] as a mono IMA ADPCM WAV at [rate] Hz. */
    fun encodeWav(samples: ShortArray, rate: Int): ByteArray {
        val data = ByteArrayOutputStream()
        var at = 0
        var predictor = 0
        var index = 0
        while (at < samples.size) {
            val count = minOf(PER_BLOCK, samples.size - at)
            predictor = samples[at].toInt()
            data.write(predictor and 0xFF); data.write((predictor shr 8) and 0xFF)
            data.write(index); data.write(0)
            var low = -1
            for (i in at + 1 until at + count) {
                val s = samples[i].toInt()
                val step = STEPS[index]
                var diff = s - predictor
                var nibble = 0
                if (diff < 0) { nibble = 8; diff = -diff }
                var delta = step shr 3
                if (diff >= step) { nibble = nibble or 4; diff -= step; delta += step }
                if (diff >= step shr 1) { nibble = nibble or 2; diff -= step shr 1; delta += step shr 1 }
                if (diff >= step shr 2) { nibble = nibble or 1; delta += step shr 2 }
                predictor = (if (nibble and 8 != 0) predictor - delta else predictor + delta).coerceIn(-32768, 32767)
                index = (index + INDEX[nibble]).coerceIn(0, 88)
                if (low < 0) low = nibble else { data.write(low or (nibble shl 4)); low = -1 }
            }
            // A short last block ends on a whole byte.
            if (low >= 0) data.write(low)
            at += count
        }
        val body = data.toByteArray()
        val head = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN)
        head.put("RIFF".toByteArray()).putInt(52 + body.size).put("WAVE".toByteArray())
        head.put("fmt ".toByteArray()).putInt(20).putShort(FORMAT_IMA.toShort()).putShort(1).putInt(rate)
            .putInt(rate * BLOCK / PER_BLOCK).putShort(BLOCK.toShort()).putShort(4).putShort(2).putShort(PER_BLOCK.toShort())
        head.put("fact".toByteArray()).putInt(4).putInt(samples.size)
        head.put("data".toByteArray()).putInt(body.size)
        return head.array() + body
    }

    /** A PCM WAV recording as IMA ADPCM; anything else comes back as it is. */
    fun compress(wav: ByteArray): ByteArray {
        val pcm = readPcmWav(wav) ?: return wav
        return encodeWav(pcm.samples, pcm.rate)
    }

    /** The length in seconds of a WAV recording (ADPCM or PCM); 0 when it can't be read. */
    fun seconds(wav: ByteArray): Double {
        val w = parse(wav) ?: return 0.0
        if (w.rate <= 0) return 0.0
        val samples = when (w.format) {
            FORMAT_IMA -> if (w.blockAlign > 4) samplesIn(w.data.remaining(), w.blockAlign) else 0
            FORMAT_PCM -> w.data.remaining() / maxOf(1, w.channels * w.bits / 8)
            else -> 0
        }
        return samples.toDouble() / w.rate
    }
}
