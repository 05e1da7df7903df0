package com.zenmerex.app.core.voice

import kotlin.math.log10
import kotlin.math.max

/**
 * Tells a person's voice apart from the agent's own playback leaking back into the mic. [played] records the
 * power of the audio being played per 20 ms block; [heard] predicts the echo in each mic frame from that
 * reference with a normalized LMS filter and counts the frame as evidence when it is well above the
 * prediction. Once the evidence forms speech, [personFrom] marks the frame where it started.
 */
class EchoGate {
    private class Heard(val n: Long, val evidence: Boolean, val voiced: Boolean, val pitched: Boolean)

    private var frame = 0L

    private var headBlock = 0L

    private var learned = 0

    private var partCount = 0

    private var partSum = 0.0

    var personFrom: Long? = null
        private set

    private var refBase = 0L

    private val ref = ArrayDeque<Double>()

    private var partBlock: Long = -1

    private val h = DoubleArray(TAPS)

    private val spreads = ArrayDeque<Double>()

    private val window = ArrayDeque<Heard>()

    private var lastEvidence: Long = -1_000

    /** True once the echo filter has trained on enough frames. */
    val ready: Boolean get() = learned >= READY_FRAMES

    /** Reference intake: accumulates the mean power of played audio per 20 ms block. */
    fun played(pcm: ShortArray, rate: Int, firstSample: Long) {
        // Samples per 20 ms block, e.g. 320 at 16 kHz; rates under 50 give 0 and the audio is
        // ignored.
        val blockSize = rate / 50
        if (blockSize <= 0) return
        for (i in pcm.indices) {
            // Block numbers come from absolute sample positions, so chunks of any size fill one
            // shared grid.
            val block = (i + firstSample) / blockSize
            if (block != partBlock) {
                flushPart()
                partBlock = block
            }
            val x = pcm[i] / 32768.0
            partSum += x * x
            partCount++
        }
        if (partCount >= blockSize) flushPart()
    }

    /** Stores the pending block's power in [ref], keeping the louder value when the block is already there. */
    private fun flushPart() {
        if (partBlock >= 0 && partCount != 0 && (ref.isEmpty() || partBlock >= refBase)) {
            val power = partSum / partCount
            if (ref.isEmpty()) refBase = partBlock
            while (refBase + ref.size < partBlock) ref.addLast(0.0)
            if (partBlock >= refBase + ref.size) {
                ref.addLast(power)
            } else {
                val i = (partBlock - refBase).toInt()
                ref[i] = max(ref[i], power)
            }
            // Blocks beyond 250 are trimmed only while the oldest lies more than 30 blocks (600
            // ms) behind the mic head; 6000 blocks (120 s) is the hard cap.
            while (ref.size > KEEP_BLOCKS && refBase < headBlock - 30) {
                ref.removeFirst()
                refBase++
            }
            while (ref.size > MAX_BLOCKS) {
                ref.removeFirst()
                refBase++
            }
        }
        partCount = 0
        partSum = 0.0
    }

    /**
     * Resets only the playback timeline; filter taps, training and person state survive.
     */
    fun restart() {
        ref.clear()
        refBase = 0
        headBlock = 0
        partBlock = -1
        partCount = 0
        partSum = 0.0
    }

    fun clear() {
        personFrom = null
        window.clear()
    }

    private fun refAt(block: Long): Double {
        val i = block - refBase
        return if (i >= 0 && i < ref.size) ref[i.toInt()] else 0.0
    }

    fun heard(n: Long, power: Double, voiced: Boolean, pitched: Boolean, head: Long?, rate: Int): Boolean {
        frame = n
        val blockSize = rate / 50
        val refBlock = if (head != null && blockSize > 0) head / blockSize else null
        if (refBlock != null) headBlock = refBlock
        // Tap k reads block head+2−k: k=0 looks two blocks ahead of the playback head and k=27
        // looks 25 blocks back, so the taps span 560 ms of echo delay.
        val r = DoubleArray(TAPS) { k ->
            if (refBlock == null) 0.0 else refAt(refBlock + 2 - k)
        }

        var rEnergy = 0.0
        var rSum = 0.0
        var predicted = 0.0
        for (k in 0 until TAPS) { rEnergy += r[k] * r[k]; rSum += r[k]; predicted += h[k] * r[k] }
        val d = db(power) - db(predicted)
        val active = rSum > REF_ACTIVE
        // The measured spread is only trusted once enough of it has been collected.
        val spreadOrNull = if (spreads.size < 20) null else spreads
        val quiet = max(spreadOrNull?.let { percentile(it, 0.9) } ?: DEFAULT_SPREAD_DB, MIN_SPREAD_DB)
        // With the 3 dB floor and the 5 dB margin, a frame must sit at least 8 dB above the
        // predicted echo, or 11 dB while fewer than 20 spreads exist.
        val evidence = voiced && ready && power > MIN_POWER && d > MARGIN_DB + quiet
        if (evidence) lastEvidence = n
        // Train only on reference-active frames well after any evidence, where the mic is echo alone.
        if (active && n - lastEvidence > QUIET_AFTER_PERSON && (!ready || d < quiet)) {
            val e = power - predicted
            val mu = if (learned < READY_FRAMES) MU_START else MU
            // The step is divided by reference energy, and 1e-18 keeps a silent reference from
            // dividing by zero. Taps are clamped at zero because they map power to power.
            for (k in 0 until TAPS) h[k] = max(0.0, h[k] + mu * e * r[k] / (rEnergy + 1e-18))
            // The first 25 training frames stay out of the spread while the filter is still
            // converging.
            if (++learned > 25) {
                spreads.addLast(d)
                while (spreads.size > SPREAD_FRAMES) spreads.removeFirst()
            }
        }
        window.addLast(Heard(n, evidence, voiced, evidence && pitched))
        while (window.size > WINDOW_FRAMES) window.removeFirst()
        if (personFrom == null && speech()) {
            // Speech needs at least 6 evidence frames, so one is always found; personFrom then
            // holds until clear().
            personFrom = window.first { it.evidence }.n
            return evidence
        }
        return evidence
    }

    private fun speech(): Boolean {
        val evidence = window.filter { it.evidence }
        if (evidence.size < PERSON_FRAMES) return false
        if (window.count { it.voiced } < VOICED_FRAMES) return false
        if (evidence.last().n - evidence.first().n + 1 < PERSON_SPAN_FRAMES) return false
        var pitchedFrames = 0
        var syllables = 0
        var streak = 0
        // Starting far back makes the first pitched frame open a new streak.
        var streakEnd = -10L
        for (w in window) if (w.pitched) {
            // Gaps of up to LOOKAHEAD frames still continue a streak.
            streak = if (w.n - streakEnd <= LOOKAHEAD) streak + 1 else 1
            streakEnd = w.n
            // A syllable counts only when a streak reaches exactly 3, so one long streak is one
            // syllable.
            if (streak == SYLLABLE_FRAMES) syllables += 1
            pitchedFrames = max(pitchedFrames, streak)
        }

        return syllables >= SYLLABLES || pitchedFrames >= LONG_VOWEL_FRAMES
    }

    companion object {
        const val DEFAULT_SPREAD_DB: Double = 6.0

        const val KEEP_BLOCKS: Int = 250

        const val LONG_VOWEL_FRAMES: Int = 8

        const val LOOKAHEAD: Int = 2

        const val MARGIN_DB: Double = 5.0

        const val MAX_BLOCKS: Int = 6000

        const val MIN_POWER: Double = 1e-06

        const val MIN_SPREAD_DB: Double = 3.0

        const val MU: Double = 0.05

        const val MU_START: Double = 0.3

        const val PERSON_FRAMES: Int = 6

        const val PERSON_SPAN_FRAMES: Int = 10

        const val QUIET_AFTER_PERSON: Int = 10

        const val READY_FRAMES: Int = 50

        const val REF_ACTIVE: Double = 1e-05

        const val SPREAD_FRAMES: Int = 150

        const val SYLLABLES: Int = 2

        const val SYLLABLE_FRAMES: Int = 3

        const val TAPS: Int = 28

        const val VOICED_FRAMES: Int = 8

        const val WINDOW_FRAMES: Int = 30

        private fun percentile(values: Collection<Double>, q: Double): Double {
            val s = values.sorted()
            // Nearest rank, rounded down: 20 values at 0.9 give index 17.
            return s[((s.size - 1) * q).toInt()]
        }

        fun db(power: Double): Double = if (power <= 1e-12) -120.0 else 10 * log10(power)

        fun power(pcm: ShortArray): Double {
            if (pcm.isEmpty()) return 0.0
            var sum = 0.0
            for (s in pcm) {
                val x = s / 32768.0
                sum += x * x
            }
            return sum / pcm.size
        }
    }
}
