/*
 * Downsamples float audio to 16-bit samples at `to` Hz by averaging each run of input samples into
 * one output. The counters persist across calls, so a stream can be pushed in pieces of any size.
 */
package com.zenmerex.app.core.voice

import kotlin.math.roundToInt

class TalkResampler(rate: Int, to: Int = 16000) {
    /**
     * Input samples per output sample. For 40000 to 16000 this is 2.5, so outputs fall at input
     * counts 3, 5, 8, 10, and the runs averaged are 3, 2, 3, 2 samples.
     */
    private val step = rate.toDouble() / to
    private var next = step
    private var taken = 0L
    private var acc = 0.0
    private var count = 0

    fun push(input: FloatArray, n: Int = input.size): ShortArray {
        // This bounds how many thresholds one call can cross, plus slack for a fractional carry
        // from earlier calls.
        val out = ShortArray((n / step).toInt() + 2)
        var len = 0
        for (j in 0 until n) {
            acc += input[j]
            count++
            taken++
            if (taken >= next) {
                val mean = acc / count
                out[len++] = (mean * 32767.0).roundToInt().coerceIn(-32768, 32767).toShort()
                acc = 0.0
                count = 0
                next += step
            }
        }
        return out.copyOf(len)
    }
}
