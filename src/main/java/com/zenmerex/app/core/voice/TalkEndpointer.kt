package com.zenmerex.app.core.voice

import kotlin.math.max
import kotlin.math.min

/**
 * Decides when someone is talking and hands each phrase out whole.
 * What to do with it stays with the listener.
 */
class TalkEndpointer(
    /** Silence after speech, before the phrase goes out. */
    var endSilenceMs: Int = DEFAULT_END_SILENCE_MS,
) {

    private class Frame(
        val n: Long,
        val samples: ShortArray,
        val voiced: Boolean,
        val db: Double,
        val pitched: Boolean = false,
    )

    /** One phrase, ready to send, with its stats. */
    class Phrase(
        val samples: ShortArray,
        val voicedMs: Int,
        val firstFrame: Long,
        val endpointMs: Int,
        val peakDb: Int,
        val floorDb: Int,
        val pitchedMs: Int = 0,
        /** Handed out by splitting one long phrase while the line stays open,
         *  rather than closing it on silence. */
        val cut: Boolean = false,
    )

    /**
     * A tick of the mic as the endpointer saw it: which frames held a
     * voice, how loud each one was, and which held a pitch.
     */
    class Update(
        val started: Boolean,
        val phrase: Phrase?,
        val firstFrame: Long,
        val voiced: BooleanArray,
        val levels: FloatArray,
        val pitched: BooleanArray = BooleanArray(voiced.size),
    )

    // Pitch tracking carries voicing through quiet stretches of speech.
    private val pitch = VoicePitch()
    /**
     * Far enough back that early frames fall outside SPEECH_SPAN_FRAMES.
     */
    private var lastPitched = -1000L

    /** Set by the listener; while held, the floor may only fall during
     *  silence, never rise. */
    var roomHeld = false
    private val recent = ArrayDeque<Frame>()
    private var phrase: ArrayList<Frame>? = null
    private val trailing = ArrayList<Frame>()
    private var frames = 0L
    val framesFed get() = frames

    /** Samples left over from the last push, short of a full frame. */
    private var pending = ShortArray(0)
    /** Adaptive noise floor in dB. */
    private var floor = -60.0
    val floorDb get() = floor
    val speaking get() = phrase != null
    /** Number of the open phrase's first frame, if any. */
    val phraseStart: Long? get() = phrase?.firstOrNull()?.n

    /**
     * The floor, frame count, pending samples and pitch state survive a reset.
     */
    fun reset() {
        phrase = null
        trailing.clear()
        recent.clear()
    }

    /** Samples of the open phrase and its trailing silence, from frame [from] on. */
    fun samplesSince(from: Long): ShortArray {
        val kept = (phrase ?: emptyList()) + trailing
        val spelled = kept.filter { it.n >= from }
        val out = ShortArray(spelled.sumOf { it.samples.size })
        var at = 0
        for (f in spelled) { f.samples.copyInto(out, at); at += f.samples.size }
        return out
    }

    /** Drops the open phrase's frames before [from]; resets once none are left. */
    fun trimBefore(from: Long) {
        val p = phrase ?: return
        p.removeAll { it.n < from }
        if (p.isEmpty()) reset()
    }

    /** Milliseconds of voiced, or pitched, frames in the open phrase since [from]. */
    fun voicedSince(from: Long): Int = 20 * (phrase?.count { it.voiced && it.n >= from } ?: 0)
    fun pitchedSince(from: Long): Int = 20 * (phrase?.count { it.pitched && it.n >= from } ?: 0)

    /** Closes the open phrase now, if there is one. */
    fun cut(): Phrase? = if (phrase == null) null else take()

    fun push(samples: ShortArray): Update {
        // Samples short of a full frame wait for the next push, so 700 samples with nothing
        // pending feed 640 and keep 60.
        val input = if (pending.isNotEmpty()) pending + samples else samples
        val fed = (input.size / FRAME) * FRAME
        pending = input.copyOfRange(fed, input.size)
        var began = false; var done: Phrase? = null
        val mine = frames
        val voiced = BooleanArray(fed / FRAME)
        val levels = FloatArray(fed / FRAME)
        val pitched = BooleanArray(fed / FRAME)
        var at = 0
        while (at + FRAME <= fed) {
            val chunk = input.copyOfRange(at, at + FRAME)
            val db = frameDb(chunk)
            val n = frames++
            val wavers = pitch.push(chunk, db > max(floor + PITCHED_MARGIN_DB, MIN_SPEECH_DB))
            if (wavers) lastPitched = n
            // Loud or pitched counts as voiced, but only while a pitch was
            // heard within the last few frames.
            val loudEnough = db > max(floor + MARGIN_DB, MIN_SPEECH_DB)
            // Before any pitch is heard, lastPitched stays at -1000, so no frame counts as voiced.
            // After that, loud or pitched frames count only within 8 frames (160 ms) of the last
            // pitched one.
            val heard = (loudEnough || wavers) && n - lastPitched <= SPEECH_SPAN_FRAMES
            val f = Frame(n, chunk, heard, db, wavers)
            // The per-tick arrays leave out the pitch-recency gate, so they can show voice where
            // the frame itself is not voiced.
            voiced[at / FRAME] = loudEnough || wavers
            levels[at / FRAME] = f.db.toFloat()
            pitched[at / FRAME] = f.pitched
            at += FRAME
            // The floor creeps toward the level of unvoiced frames, quick
            // when it goes quieter and slow when it gets louder; while the
            // room is held it only goes down.
            if (!f.voiced && (f.db < floor || !roomHeld)) {
                // At a floor of -60 dB, an unvoiced -40 dB frame lifts it to -59.8, while a -70 dB
                // frame drops it to -61.
                floor += (f.db - floor) * (if (f.db < floor) 0.1 else 0.01)
            }
            // The floor always stays between -75 and -30 dB.
            floor = min(-30.0, max(-75.0, floor))

            val open = phrase
            if (open == null) {
                recent.addLast(f)
                // 20 ms per frame
                if (recent.size > START_WINDOW + PREROLL_MS / 20) recent.removeFirst()
                if (recent.takeLast(START_WINDOW).count { it.voiced } >= START_FRAMES) {
                    phrase = ArrayList(recent); recent.clear(); trailing.clear(); began = true
                }
            } else {
                // Silence inside a phrase joins it once the voice comes back.
                if (f.voiced) { open.addAll(trailing); trailing.clear(); open.add(f) }
                else trailing.add(f)
                val voicedMs = open.count { it.voiced } * 20
                val silEndMs = trailing.size * 20
                // Short phrases wait a little longer before they end.
                val endSil = silEndMs >= endSilenceMs +
                    (if (voicedMs < SHORT_PHRASE_VOICED_MS) SHORT_EXTRA_MS else 0)
                // The limit is 1400 frames, trailing silence included.
                val longTurn = (open.size + trailing.size) * 20 >= MAX_PHRASE_MS
                if (endSil) take()?.let { done = it }
                else if (longTurn) split()?.let { done = it }
            }
        }
        // firstFrame is the number of the first frame fed in this push.
        return Update(began, done, mine, voiced, levels, pitched)
    }

    /** Cuts a phrase that runs too long at the middle of the longest pause
     *  within the last [SPLIT_LOOK_MS], and keeps the rest open. */
    private fun split(): Phrase? {
        val all = (phrase ?: emptyList()) + trailing
        var at = all.size; var best = 0; var run = 0
        for (i in max(0, all.size - SPLIT_LOOK_MS / 20)..<all.size) {
            if (all[i].voiced) run = 0 else run++
            if (run >= SPLIT_MIN_PAUSE_FRAMES && run >= best) { best = run; at = i - run / 2 }
        }
        val givenAway = all.subList(0, at); val kept = all.subList(at, all.size)
        val ms = givenAway.count { it.voiced } * 20
        val contLast = kept.indexOfLast { it.voiced }
        val room = contLast >= 0
        // A cut part under 200 ms of voice is dropped with no phrase, but its frames are still
        // removed.
        val out = if (ms < MIN_VOICED_MS) null else phraseOf(
            givenAway, endpointMs = 0, cut = room,
        )
        // With no voiced frame after the cut, nothing stays open.
        if (!room) { reset(); return out }
        phrase = ArrayList(kept.subList(0, contLast + 1))
        trailing.clear()
        trailing += kept.subList(contLast + 1, kept.size)
        return out
    }

    private fun phraseOf(parts: List<Frame>, endpointMs: Int, cut: Boolean,
                         // Frames the stats are taken from.
                         scored: List<Frame> = parts): Phrase {
        val samples = ShortArray(parts.sumOf { it.samples.size })
        var at = 0
        for (f in parts) { f.samples.copyInto(samples, at); at += f.samples.size }
        return Phrase(samples = samples,
            voicedMs = scored.count { it.voiced } * 20,
            firstFrame = scored.first().n,
            endpointMs = endpointMs,
            peakDb = scored.maxOf { it.db }.toInt(),
            floorDb = floor.toInt(),
            pitchedMs = scored.count { it.pitched } * 20,
            cut = cut,
        )
    }

    private fun take(): Phrase? {
        val parts = phrase ?: emptyList()
        val voicedMs = parts.count { it.voiced } * 20
        // With no voiced frame, ended falls back to frames, and the endpoint comes out as 0.
        val ended = parts.lastOrNull { it.voiced }?.n ?: frames
        // The phrase is reset even when nothing is handed out.
        val out = if (voicedMs < MIN_VOICED_MS || parts.isEmpty()) null
            // Up to TAIL_MS of the trailing silence goes out with the phrase.
            else phraseOf(parts + trailing.take(TAIL_MS / 20),
                endpointMs = ((frames - 1 - ended) * 20).toInt().coerceAtLeast(0),
                cut = false, scored = parts)
        reset()
        return out
    }

    companion object {
        /** Samples per 20 ms frame. */
        const val FRAME = 320
        /** Silence after speech that ends a phrase by default. */
        const val DEFAULT_END_SILENCE_MS = 1500
        /** Choices for the end silence. */
        val END_SILENCES_MS = listOf(900, 1200, 1500, 2000, 2500, 3000, 4000)
        val CONTINUES_MS = listOf(0, 1000, 2000, 3000)
        /** Longest a phrase runs before it's split. */
        const val MAX_PHRASE_MS = 28_000
        /** Audio kept from before a phrase starts. */
        const val PREROLL_MS = 320
        /** Trailing silence sent out with a phrase. */
        const val TAIL_MS = 320
        /** A phrase starts once this many of the last [START_WINDOW] frames are voiced. */
        const val START_WINDOW = 6
        const val START_FRAMES = 4
        /** Under this much voice, a phrase isn't handed out. */
        const val MIN_VOICED_MS = 200
        const val MIN_SPEECH_DB = -52.0
        /** Loudness above the floor that counts as speech. */
        const val MARGIN_DB = 10.0
        const val PITCHED_MARGIN_DB = 4.0
        const val SPEECH_SPAN_FRAMES = 8
        const val DEFAULT_CONTINUE_MS = 2000
        const val SHORT_PHRASE_VOICED_MS = 800
        const val SHORT_EXTRA_MS = 300
        /** How far back a split looks for a pause, and the shortest pause it takes. */
        const val SPLIT_LOOK_MS = 6000
        const val SPLIT_MIN_PAUSE_FRAMES = 3

        /** RMS as dB under full scale. */
        fun frameDb(frame: ShortArray, from: Int = 0, size: Int = frame.size - from): Double {
            // Empty or all-zero input reads as -100 dB instead of negative infinity.
            if (size <= 0) return -100.0
            var sum = 0.0
            for (i in from..<from + size) sum += frame[i].toDouble() * frame[i]
            val rms = Math.sqrt(sum / size)
            if (rms <= 0.0) return -100.0
            // An RMS of 3277 gives about -20 dB.
            return 20.0 * Math.log10(rms / 32768.0)
        }
    }
}
