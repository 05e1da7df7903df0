package com.zenmerex.app.core.voice

import kotlin.math.abs

/**
 * Tells voiced frames by their pitch: a 20 ms frame of 16 kHz samples holds a pitch when its
 * normalised autocorrelation peaks at a lag of a human voice (70..400 Hz). Once a pitch is heard, a
 * weaker peak near the same period still counts, so the track carries through quiet speech.
 */
class VoicePitch {
    /** The period of the last pitched frame, in samples; 0 when the last frame held none. */
    private var lastLag = 0

    /** Whether [frame] holds a pitch; [loud] is whether it stands above the noise floor enough to start a track. */
    fun push(frame: ShortArray, loud: Boolean): Boolean {
        var energy = 0.0
        for (s in frame) energy += s.toDouble() * s
        if (energy <= 0.0) { lastLag = 0; return false }
        var bestLag = 0
        var best = 0.0
        for (lag in MIN_LAG..minOf(MAX_LAG, frame.size - MIN_LAG)) {
            var sum = 0.0
            var e1 = 0.0
            var e2 = 0.0
            for (i in 0 until frame.size - lag) {
                val a = frame[i].toDouble()
                val b = frame[i + lag].toDouble()
                sum += a * b; e1 += a * a; e2 += b * b
            }
            if (e1 <= 0.0 || e2 <= 0.0) continue
            val r = sum / Math.sqrt(e1 * e2)
            if (r > best) { best = r; bestLag = lag }
        }
        val tracking = lastLag > 0 && abs(bestLag - lastLag) <= lastLag / 5
        val pitched = (loud && best >= START) || (tracking && best >= CARRY)
        lastLag = if (pitched) bestLag else 0
        return pitched
    }

    private companion object {
        /** 400 Hz and 70 Hz at 16 kHz. */
        const val MIN_LAG = 40
        const val MAX_LAG = 228
        /** Correlation that starts a track, and the lower one that carries it. */
        const val START = 0.6
        const val CARRY = 0.45
    }
}
