/*
 * Changes playback speed without changing pitch by overlap-adding Hann-windowed grains of the
 * input. process appends PCM to a float buffer indexed by absolute frame. While enough input is
 * buffered, it emits half-window grains and then discards input that no later search can reach.
 * Each grain is picked near the nominal analysis position to best match the previous grain's
 * continuation, and its second half waits in tail for the next overlap.
 */
package com.zenmerex.app.core.player

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Time-compression without pitch shift (WSOLA): output is N/speed frames and the
 * source material is consumed faster. At speed 1 it is a transparent passthrough.
 */
class TimeStretch(
    private val rate: Int,
    private val channels: Int,
) {
    var speed: Float = 1f
        set(v) {
            field = PlaybackSpeed.clamp(v)
        }

    /**
     * Window length is rounded down to an even frame count, at least 64; at 48000 Hz it is 1920
     * frames, so half is 960 and tolerance is 576.
     */
    private val window = max(64, (rate * WINDOW_MS / 1000) and 1.inv())
    private val half = window / 2
    private val tolerance = max(8, rate * TOLERANCE_MS / 1000)
    /**
     * Hann halves at 50% overlap sum to one, so overlap-add keeps the amplitude.
     */
    private val hann = FloatArray(window) { (0.5 - 0.5 * cos(2.0 * PI * it / window)).toFloat() }

    private var input = FloatArray(0)        // interleaved, absolute frames from inStart
    private var inStart = 0L
    private var inFrames = 0
    private var analysis = 0.0
    /**
     * Starting at minus half makes the first match target, previous plus half, frame 0.
     */
    private var previous = -half.toLong()
    private val tail = FloatArray(half * channels)
    private var started = false

    fun reset() {
        inStart = 0
        inFrames = 0
        analysis = 0.0
        previous = -half.toLong()
        tail.fill(0f)
        started = false
    }

    /** @return compressed frames, interleaved; may be empty while filling. */
    fun process(pcm: ShortArray, n: Int): ShortArray {
        // Passthrough applies only before the grain path has started; afterwards even speed 1
        // stays on it, so tail remains continuous until reset.
        if (speed == 1f && !started) return pcm.copyOf(n * channels)
        started = true
        append(pcm, n)

        val out = ArrayList<ShortArray>()
        while (true) {
            val nominal = analysis.roundToInt().toLong()
            // Waits for more input unless the buffer covers both the whole search range plus a
            // window and the continuation target plus a window.
            if (max(nominal + tolerance + window, previous + half + window) > inStart + inFrames) break
            val lo = max(inStart, nominal - tolerance.toLong())
            val hi = nominal + tolerance.toLong()
            val offset = bestOffset(lo, hi, previous + half)
            val seg = ShortArray(half * channels) { i ->
                val f = i / channels
                val ch = i % channels
                val value = tail[i] + at(offset + f, ch) * hann[f]
                tail[i] = at(offset + half + f, ch) * hann[half + f]
                value.roundToInt().coerceIn(-32768, 32767).toShort()
            }
            out.add(seg)
            previous = offset
            // Input advances half times speed per half output frames; at speed 1.5 that is 1440
            // input frames per 960 output frames.
            analysis += half * speed
            // Keeps the frames still needed for the next continuation target and the next search
            // start.
            drop(minOf(offset + half, max(inStart, analysis.roundToInt().toLong() - tolerance)))
        }
        if (out.isEmpty()) return EMPTY
        val result = ShortArray(out.sumOf { it.size })
        var pos = 0
        for (seg in out) {
            seg.copyInto(result, pos)
            pos += seg.size
        }
        return result
    }

    private fun bestOffset(from: Long, to: Long, target: Long): Long {
        var bestScore = -Float.MAX_VALUE
        var bestAt = from
        var candidate = from
        while (candidate <= to) {
            var dot = 0f
            var norm = 1e-3f
            var f = 0
            while (f < half) {
                val a = at(candidate + f, 0)
                val b = at(target + f, 0)
                dot += a * b
                norm += a * a
                f += 2  // first channel only, every other frame
            }
            // Correlation is normalised by the candidate's energy; the small norm floor avoids
            // division by zero on silence.
            val score = dot / sqrt(norm)
            if (score > bestScore) {
                bestScore = score
                bestAt = candidate
            }
            candidate++
        }
        return bestAt
    }

    private fun at(frame: Long, channel: Int): Float {
        val i = (frame - inStart).toInt()
        // Frames outside the buffer read as silence.
        if (i < 0 || i >= inFrames) return 0f
        return input[i * channels + channel]
    }

    private fun append(pcm: ShortArray, n: Int) {
        val needed = (inFrames + n) * channels
        // Capacity doubles so that repeated appends copy less often.
        if (input.size < needed) input = input.copyOf(max(needed, input.size * 2))
        for (i in 0 until n * channels) input[inFrames * channels + i] = pcm[i].toFloat()
        inFrames += n
    }

    private fun drop(frame: Long) {
        val drop = (frame - inStart).toInt().coerceIn(0, inFrames)
        if (drop == 0) return
        input.copyInto(input, 0, drop * channels, inFrames * channels)
        inFrames -= drop
        inStart += drop
    }

    companion object {
        const val WINDOW_MS = 40
        const val TOLERANCE_MS = 12
        private val EMPTY = ShortArray(0)
    }
}
