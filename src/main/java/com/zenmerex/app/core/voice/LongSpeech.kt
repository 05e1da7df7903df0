package com.zenmerex.app.core.voice

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Splits long WAV recordings into pieces at pauses, recognises the pieces one by one and joins
 * their texts back into one.
 */
object LongSpeech {

    const val PIECE_MAX_MS = 9 * 60_000L

    private const val PIECE_AIM_MS = 8 * 60_000L
    private const val OVERLAP_MS = 1_500L
    private const val SEARCH_MS = 30_000L
    private const val FRAME_MS = 20

    /** Span over which loudness is averaged when looking for a pause. */
    private const val QUIET_MS = 300

    /** How many words at each side of a join are compared. */
    private const val JUNCTION_WORDS = 14

    private const val PIECES_DIR = ".pieces"

    private val SPACES = Regex("\\s+")

    /**
     * Where the PCM data of a WAV file starts, how many 16-bit samples it holds and at what rate;
     * null when the file is no readable WAV or, when [strict], not 16-bit mono PCM.
     */
    fun sound(file: File, strict: Boolean = true): Sound? {
        return runCatching {
            RandomAccessFile(file, "r").use { raf ->
                val length = raf.length()
                // Only the first 64 KiB are read, so the data chunk has to begin inside them.
                val size = minOf(length, 65536L).toInt()
                val bytes = ByteArray(size)
                raf.readFully(bytes)
                if (size < 12) return null
                if (String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF" ||
                    String(bytes, 8, 4, Charsets.US_ASCII) != "WAVE"
                ) return null
                val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                var format = 0
                var bits = 0
                var channels = 0
                var rate = 0
                var at = 12
                while (at + 8 <= size) {
                    val id = String(bytes, at, 4, Charsets.US_ASCII)
                    // Chunk sizes are unsigned 32-bit.
                    val chunk = buffer.getInt(at + 4).toLong() and 0xffffffffL
                    // Bits per sample sit at offset 22, so the chunk needs 24 bytes.
                    if (id == "fmt " && chunk >= 16 && at + 24 <= size) {
                        format = buffer.getShort(at + 8).toInt() and 0xffff
                        channels = buffer.getShort(at + 10).toInt()
                        rate = buffer.getInt(at + 12)
                        bits = buffer.getShort(at + 22).toInt()
                    } else if (id == "data") {
                        if (strict && (format != 1 || bits != 16 || channels != 1 || rate <= 0)) return null
                        val start = (at + 8).toLong()
                        // The count is capped by the file's real length when the chunk claims
                        // more. Without strict, a missing rate falls back to 16000.
                        return Sound(start, minOf(chunk, length - start) / 2, if (rate <= 0) 16000 else rate)
                    }
                    // A chunk reaching past the bytes read cannot be skipped, and this also keeps
                    // toInt() below from overflowing.
                    if (chunk > size) return null
                    // Chunks are padded to an even length.
                    at += 8 + chunk.toInt() + chunk.toInt() % 2
                }
                null
            }
        }.getOrNull()
    }

    /** [plan] off the main thread; empty right away when the record needs no cutting. */
    suspend fun planOf(file: File): List<SpeechPiece> {
        val head = sound(file) ?: return emptyList()
        // Same check as plan, so short records skip the switch to IO.
        if (head.samples <= head.rate * PIECE_MAX_MS / 1000) return emptyList()
        return withContext(Dispatchers.IO) { plan(file) }
    }

    /** Empty when the record needs no cutting, otherwise the pieces to recognise one after another. */
    fun plan(file: File): List<SpeechPiece> {
        val head = sound(file) ?: return emptyList()
        val rate = head.rate.toLong()
        val max = PIECE_MAX_MS * rate / 1000
        if (head.samples <= max) return emptyList()

        val frame = (rate * FRAME_MS / 1000).toInt()
        val levels = levels(file, head, frame)
        if (levels.isEmpty()) return emptyList()

        // Loudness averaged over QUIET_MS around each frame, so a single quiet frame is no pause.
        val width = QUIET_MS / FRAME_MS
        // Prefix sums give each window mean in constant time.
        val sums = DoubleArray(levels.size + 1)
        for (i in levels.indices) sums[i + 1] = sums[i] + levels[i]
        val window = FloatArray(levels.size) { i ->
            val from = maxOf(0, i - width / 2)
            // With width 15, frame i averages frames i-7 to i+7, clipped at both ends.
            val to = minOf(levels.size, i + width - width / 2)
            ((sums[to] - sums[from]) / (to - from)).toFloat()
        }
        /** Loudness below which a stretch counts as a pause, taken from the take's own levels. */
        val pause = run {
            val sorted = levels.copyOf().also { it.sort() }
            // The lower of 40 plus 2.5 times the 10th-percentile level and a sixth of the
            // 90th-percentile level.
            minOf(40f + sorted[levels.size / 10] * 2.5f, sorted[levels.size * 9 / 10] / 6f)
        }

        val overlap = OVERLAP_MS * rate / 1000
        // Pieces next to a cut outside a pause grow by one overlap on each side, so cuts keep
        // pieces two overlaps under max. At 16000 Hz: 8,640,000 - 2 × 24,000 = 8,592,000 samples.
        val worth = max - overlap * 2
        // Rounds up. 20 minutes at 16000 Hz is 19,200,000 samples over 7,680,000 per aim, giving 3
        // pieces.
        val parts = ((head.samples + PIECE_AIM_MS * rate / 1000 - 1) / (PIECE_AIM_MS * rate / 1000)).toInt()
        val reach = SEARCH_MS * rate / 1000

        /** Cut boundaries between pieces, at a pause where there is one, else at the quietest frame. */
        val cuts = LongArray(parts + 1)
        cuts[parts] = head.samples
        val rough = BooleanArray(parts + 1)
        for (i in 1 until parts) {
            val aim = head.samples * i / parts
            // The lower bound leaves each remaining piece no more than worth samples and keeps a
            // cut at least one second after the previous one. The upper bound keeps this piece
            // within worth.
            val from = maxOf(aim - reach, maxOf(head.samples - (parts - i) * worth, cuts[i - 1] + rate))
            // maxOf(from, ...) keeps the range non-empty when the bounds clash.
            val to = maxOf(from, minOf(aim + reach, cuts[i - 1] + worth))
            val first = (from / frame).toInt().coerceIn(0, levels.size - 1)
            val last = (to / frame).toInt().coerceIn(first, levels.size - 1)
            val aimFrame = (aim / frame).toInt()
            val gap = nearestPause(window, first, last, aimFrame, pause)
            rough[i] = gap == null
            val hole = gap ?: quietest(window, first, last, aimFrame)
            // A frame's middle sample, clamped back into the allowed range that frame rounding may
            // leave.
            cuts[i] = (hole.toLong() * frame + frame / 2).coerceIn(from, to)
        }
        // Cuts outside a pause overlap on both sides, so the words there are heard whole at least once.
        return List(parts) { i ->
            SpeechPiece(
                from = if (rough[i]) maxOf(0L, cuts[i] - overlap) else cuts[i],
                to = if (rough[i + 1]) minOf(head.samples, cuts[i + 1] + overlap) else cuts[i + 1],
                overlap = rough[i],
            )
        }
    }

    /** The middle of the quiet stretch nearest to aim, in frames; null when there is none. */
    private fun nearestPause(levels: FloatArray, first: Int, last: Int, aim: Int, floor: Float): Int? {
        var best: Int? = null
        var i = first
        while (i <= last) {
            if (levels[i] > floor) { i++; continue }
            val end = (i..last).takeWhile { levels[it] <= floor }.last()
            val mid = (i + end) / 2
            // On equal distance the earlier pause is kept.
            if (best == null || abs(mid - aim) < abs(best - aim)) best = mid
            i = end + 1
        }
        return best
    }

    /** The quietest frame, ties to the one nearest the aim. */
    private fun quietest(levels: FloatArray, first: Int, last: Int, aim: Int): Int {
        var best = first
        for (i in first..last)
            // Levels within 0.5 of the best count as a tie, which the frame nearer the aim wins.
            if (levels[i] < levels[best] - 0.5f ||
                levels[i] <= levels[best] + 0.5f && abs(i - aim) < abs(best - aim)) best = i
        return best
    }

    /** Mean absolute amplitude per frame, read straight out of the PCM. */
    private fun levels(file: File, head: Sound, frame: Int): FloatArray {
        // Samples after the last whole frame are dropped.
        val frames = (head.samples / frame).toInt()
        var out = FloatArray(frames)
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(head.at)
            // Holds 256 frames of 16-bit samples, so want is always whole frames.
            val batch = frame * 512
            val buffer = ByteArray(batch)
            var done = 0
            while (done < frames) {
                val want = minOf(batch, (frames - done) * frame * 2)
                var got = 0
                while (got < want) {
                    val read = raf.read(buffer, got, want - got)
                    if (read <= 0) break
                    got += read
                }
                val whole = got / (frame * 2)
                if (whole == 0) break
                for (f in 0 until whole) {
                    val at = f * frame * 2
                    var sum = 0L
                    for (s in 0 until frame) {
                        val i = at + s * 2
                        // Little-endian bytes; toShort() restores the sign before abs.
                        sum += abs((buffer[i].toInt() and 0xff or (buffer[i + 1].toInt() shl 8)).toShort().toInt())
                    }
                    out[done++] = sum.toFloat() / frame
                }
                if (got < want) break
            }
            // The file held less audio than its header says.
            if (done < frames) out = out.copyOf(done)
        }
        return out
    }

    /** Copies one piece of the record into a WAV file of its own, streaming rather than loading it. */
    fun cut(file: File, piece: SpeechPiece, out: File): File {
        val head = sound(file)
            ?: throw IllegalStateException("Запись повреждена")
        val bytes = ((minOf(piece.to, head.samples) - piece.from).coerceAtLeast(0) * 2).toInt()
        RandomAccessFile(file, "r").use { source ->
            RandomAccessFile(out, "rw").use { target ->
                target.setLength(0)
                target.write(PcmWav.header(bytes, head.rate))
                source.seek(head.at + piece.from * 2)
                val buffer = ByteArray(64 * 1024)
                var left = bytes
                while (left > 0) {
                    val read = source.read(buffer, 0, minOf(buffer.size, left))
                    if (read <= 0) break
                    target.write(buffer, 0, read)
                    left -= read
                }
                // The source ended early: the header gets the length actually written.
                if (left > 0) target.seek(0).let { target.write(PcmWav.header(bytes - left, head.rate)) }
            }
        }
        return out
    }

    /**
     * Recognises the record piece by piece with [one] and joins the texts.
     *
     * [done] holds the texts of pieces already recognised, which are not heard again; [heard] gets
     * all texts so far after every piece. With fewer than two pieces the record goes to [one] whole.
     * When [strict], a piece that gives no text ends the work with [NoWords].
     */
    suspend fun recognise(
        file: File,
        pieces: List<SpeechPiece>,
        done: List<String> = emptyList(),
        progress: (Int, Int) -> Unit = { _, _ -> },
        heard: (List<String>) -> Unit = {},
        strict: Boolean = false,
        one: suspend (File) -> String,
    ): String {
        if (pieces.size < 2) return one(file)
        // Texts beyond the piece count are dropped; recognition resumes at the first piece without
        // text.
        val transcripts = done.take(pieces.size).toMutableList()
        // One file per record, overwritten for every piece.
        val piece = File(File(file.parentFile, PIECES_DIR), file.name)
        try {
            while (transcripts.size < pieces.size) {
                progress(transcripts.size + 1, pieces.size)
                val i = transcripts.size
                withContext(Dispatchers.IO) {
                    piece.parentFile?.mkdirs()
                    cut(file, pieces[i], piece)
                }
                val text = one(piece).trim()
                if (text.isEmpty() && strict) throw NoWords(i, pieces.size)
                transcripts += text
                // A copy, so later pieces do not change a list already passed on.
                heard(transcripts.toList())
            }
        } finally {
            // The temporary piece is removed even when the work is cancelled or fails.
            withContext(NonCancellable + Dispatchers.IO) { piece.delete() }
        }
        return join(transcripts, pieces)
    }

    /** Joins the piece texts, blank ones left out; overlapping pieces are glued by their shared words. */
    fun join(texts: List<String>, pieces: List<SpeechPiece>): String {
        var spoken = ""
        for ((i, asked) in texts.withIndex()) {
            val heard = asked.trim()
            if (heard.isEmpty()) continue
            spoken = if (spoken.isEmpty()) heard
            else if (pieces.getOrNull(i)?.overlap == true) glue(spoken, heard)
            else "$spoken $heard"
        }
        return spoken
    }

    /**
     * Joins two texts whose ends were heard twice: the longest run of equal words between the end
     * of [a] and the start of [b] is kept once. Without such a run the texts are just put together.
     */
    internal fun glue(a: String, b: String): String {
        val head = a.split(SPACES).filter(String::isNotEmpty)
        val tail = b.split(SPACES).filter(String::isNotEmpty)
        val from = maxOf(0, head.size - JUNCTION_WORDS)
        val left = head.subList(from, head.size).map(::plain)
        val right = tail.take(JUNCTION_WORDS).map(::plain)
        var bestKept = 0
        var bestAt = 0
        var bestRepeat = 0
        // j0 goes no further than 1, so at most one leading word of b can be skipped. An empty b
        // gives an empty range.
        for (i0 in left.indices) for (j0 in 0..minOf(1, right.size - 1)) {
            fun equal(i: Int, j: Int) = i0 + i < left.size && j0 + j < right.size &&
                    left[i0 + i].isNotEmpty() && left[i0 + i] == right[j0 + j]
            var kept = 0
            while (equal(kept, kept)) kept++
            if (kept < 2) continue
            // The run must reach the end of the first text, bar a last word cut off at the join.
            val joinsKept = left.size - i0 == kept || left.size - i0 == kept + 1 &&
                    right.getOrNull(j0 + kept)?.startsWith(left.last()) == true && right.getOrNull(j0 + kept) != left.last()
            // The run must start the second text, bar a first word cut off at the join.
            val joinsKept2 = j0 == 0 ||
                    left.getOrNull(i0 - 1)?.let { it.endsWith(right[0]) && it != right[0] } == true
            // Only a strictly longer run replaces the best one, so on a tie the earliest start in
            // a is kept.
            if (joinsKept && joinsKept2 && kept > bestKept) { bestKept = kept; bestAt = i0; bestRepeat = j0 }
        }
        if (bestKept == 0) return "$a $b"
        // For "we went to the shop" and "to the shop and left" the run is three words long, giving
        // "we went to the shop and left".
        return (head.subList(0, from + bestAt + bestKept) + tail.drop(bestRepeat + bestKept)).joinToString(" ")
    }

    /** A word lowercased, without punctuation and with 'ё' read as 'е', for comparing. */
    private fun plain(word: String) = word.lowercase().filter(Char::isLetterOrDigit).replace('ё', 'е')

    /** Thrown in strict mode when a piece gives no text. */
    class NoWords(val piece: Int, val count: Int) :
        Exception("Часть ${piece + 1} из $count не распознана")

    /** The PCM data of a WAV file: byte offset, number of 16-bit samples and sample rate. */
    class Sound(val at: Long, val samples: Long, val rate: Int)
}
