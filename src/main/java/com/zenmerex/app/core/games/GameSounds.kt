package com.zenmerex.app.core.games

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/** The game's table sounds, synthesized as 16-bit PCM — a piece placed, a card
 *  dealt, and a win are each a few lines of math here. [pcm] is cached per
 *  kind; [wav] wraps a buffer in a WAV header. */
object GameSounds {
    /** One sound per thing it marks. */
    enum class Kind { Move, Card, Win }

    const val RATE = 24_000

    private val made = HashMap<Kind, ShortArray>()
    /**
     * Synthesized once per kind; later calls return the same array, so callers must not write to
     * it.
     */
    fun pcm(kind: Kind): ShortArray = made.getOrPut(kind) {
        when (kind) {
            Kind.Move -> knock()
            Kind.Card -> brush()
            // 660 Hz for 0.14 s, then 990 Hz for 0.32 s: 3360 + 7680 = 11040 samples.
            Kind.Win -> notes(listOf(660.0 to 0.14, 990.0 to 0.32), 0.22)
        }
    }

    /** Lay `f(i, t)` (sample index, seconds) into a buffer of `seconds` length at [RATE]. */
    private fun tone(seconds: Double, f: (Int, Double) -> Double): ShortArray =
        ShortArray((RATE * seconds).toInt()) { i ->
            (f(i, i.toDouble() / RATE).coerceIn(-1.0, 1.0) * Short.MAX_VALUE).toInt().toShort()
        }

    /** The wooden tap of a piece settling — a struck partial over a noise
     *  transient, with a fast decay so it reads as a click, not a tone. */
    private fun knock(): ShortArray {
        // A fixed seed makes the noise, and so the sound, identical on every run.
        var seed = 7L
        return tone(0.07) { i, t ->
            seed = seed * 6364136223846793005L + 1442695040888963407L
            // The top 31 bits are never negative, so this spans -1000..1000, scaled to -1.0..1.0.
            val noise = ((seed ushr 33) % 2001 - 1000) / 1000.0
            val body = sin(2 * PI * 220 * t) * 0.55 + sin(2 * PI * 660 * t) * 0.25
            // The noise falls to 1/e after 60 samples (2.5 ms); the body falls to about 0.7% by
            // the end at 0.07 s.
            0.35 * (body * exp(-t * 70) + noise * 0.35 * exp(-i / 60.0))
        }
    }

    /** A soft brushing of a card across the table — filtered noise on a hump. */
    private fun brush(): ShortArray {
        var seed = 11L
        var last = 0.0
        val size = (RATE * 0.08).toInt()
        return tone(0.08) { i, _ ->
            seed = seed * 6364136223846793005L + 1442695040888963407L
            val noise = ((seed ushr 33) % 2001 - 1000) / 1000.0
            last = last * 0.82 + noise * 0.18   // crude low-pass
            0.5 * last * sin(i.toDouble() / size * PI)     // swell in, swell out
        }
    }

    /** Chime notes played one after another, each a (frequency, seconds) pair
     *  sounded with its octave. */
    private fun notes(notes: List<Pair<Double, Double>>, level: Double): ShortArray {
        val all = notes.map { (freq, secs) ->
            tone(secs) { _, t ->
                val s = sin(2 * PI * freq * t) + sin(2 * PI * freq * 2 * t) * 0.25
                level * s * exp(-t * 7)
            }
        }
        val out = ShortArray(all.sumOf { it.size })
        var at = 0
        for (part in all) {
            part.copyInto(out, at)
            at += part.size
        }
        return out
    }

    /** 16-bit mono PCM wrapped in a WAV header. */
    fun wav(pcm: ShortArray, rate: Int): ByteArray {
        val data = pcm.size * 2
        val out = ByteArray(44 + data)
        fun ascii(s: String, at: Int) = s.encodeToByteArray().copyInto(out, at)
        fun int(v: Int, at: Int) {
            for (i in 0 until 4) out[at + i] = (v shr (8 * i)).toByte()
        }
        fun short(v: Int, at: Int) {
            out[at] = v.toByte(); out[at + 1] = (v shr 8).toByte()
        }
        // The RIFF size leaves out its first 8 bytes: 44 + data - 8.
        ascii("RIFF", 0); int(36 + data, 4); ascii("WAVE", 8)
        ascii("fmt ", 12); int(16, 16); short(1, 20); short(1, 22)   // PCM, mono
        // Byte rate is two bytes per mono sample; block align is 2 and samples are 16 bits.
        int(rate, 24); int(rate * 2, 28); short(2, 32); short(16, 34)
        ascii("data", 36); int(data, 40)
        var at = 44
        for (s in pcm) {
            // Little-endian, low byte first.
            out[at] = (s.toInt() and 0xFF).toByte(); out[at + 1] = (s.toInt() shr 8).toByte()
            at += 2
        }
        return out
    }
}
