/*
 * Builds and samples the timeline of one board move, with every time in milliseconds from the
 * move's start. The factory `of` turns a `GameMove` and two 64-cell boards into a `MoveMotion`. It
 * builds one of three shapes: a single short glide when `reduced` is set, a chain of hop legs for
 * a draughts capture whose path has at least two squares, or otherwise one glide plus an optional
 * castling rook glide. `legOf`, `light` and `checkGlow` read that timeline at a given millisecond,
 * and `still` holds the pieces the move leaves in place. The companion's `part`, `spring` and
 * `bump` are stateless 0-to-1 curves used by these samplers.
 */
package com.zenmerex.app.ui.games

import androidx.compose.animation.core.CubicBezierEasing
import com.zenmerex.app.core.games.GameMove
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Анимация хода: броски фигур по клеткам. Время считается в мс от начала хода.
 */
class MoveMotion(
    val before: CharArray,
    val after: CharArray,
    val draughts: Boolean,
    val glides: List<Glide>,
    val taken: List<Taken>,
    /** Путь прыжков шашки при взятии, иначе null. */
    val path: List<Int>?,
    val lit: List<Int>,
    /** Момент посадки основной фигуры — от него отсчитывается свечение. */
    val landed: Int,
    val total: Int,
    val check: Int?,
    val reduced: Boolean,
) {
    /** Перемещение одной фигуры по клеткам. */
    class Glide(
        val piece: Char,
        /** Клетки пути: [от, до] или весь путь с перепрыжками. */
        val squares: List<Int>,
        /** Время начала каждой ноги, мс. */
        val starts: List<Int>,
        /** Длительность каждой ноги, мс. */
        val durs: List<Int>,
        val hop: Boolean,
        /** Нога, на которой шашка стала дамкой. */
        val crownLeg: Int? = null,
        /** Момент посадки в дамки. */
        val crownAt: Int = 0,
        /** Фигура, в которую превратится фигура в конце хода. */
        val becomes: Char? = null,
        /** Момент превращения, мс от начала хода. */
        val becomesAt: Int = 0,
    ) {
        /**
         * `from` and `to` are the first and last path squares, and `end` is when the last leg
         * finishes; for example, starts [0, 280] and durs [220, 220] give 500.
         */
        val from get() = squares.first()
        val to get() = squares.last()
        val end get() = starts.last() + durs.last()
    }

    /**
     * `markAt` is set per jump in draughts hop chains and is -1 in the chess and reduced cases;
     * the piece fades out from `goneAt` over `goneDur` ms.
     */
    class Taken(val square: Int, val piece: Char, val markAt: Int, val goneAt: Int, val goneDur: Int)

    /**
     * Copy of `before` with each glide's origin and each taken square set to '.', leaving only
     * pieces the move does not touch; it is computed once, on first access.
     */
    val still: CharArray by lazy {
        val s = before.clone()
        glides.forEach { s[it.from] = '.' }
        taken.forEach { s[it.square] = '.' }
        s
    }

    /** Нога, на которой сейчас фигура, и прогресс по ней с учётом сглаживания. */
    fun legOf(g: Glide, ms: Float): Pair<Int, Float> {
        // Before the first leg starts, the piece has not set off, so the result is leg -1 with
        // progress 0.
        if (ms < g.starts.first()) return -1 to 0f
        // Walks the legs in order: inside a leg the linear progress is eased with `JUMP_EASE` for
        // hops or `MOVE_EASE` otherwise; in the gap before the next leg the current leg is held at
        // 1; past the last leg the result is `durs.size` with 1. With starts [0, 280] and durs
        // [220, 220], ms 250 gives (0, 1) and ms 600 gives (2, 1).
        g.starts.indices.forEach { i ->
            if (ms < g.starts[i] + g.durs[i])
                return i to ((ms - g.starts[i]) / g.durs[i]).coerceIn(0f, 1f)
                    .let { (if (g.hop) JUMP_EASE else MOVE_EASE).transform(it) }
            val next = g.starts.getOrNull(i + 1) ?: return g.durs.size to 1f
            if (ms < next) return i to 1f
        }
        return g.durs.size to 1f
    }

    /** Подсветка приземления: 0 → 1 за [LIGHT_MS], начиная через [LIGHT_AFTER] после посадки. */
    fun light(ms: Float): Float =
        if (reduced) 1f else part(ms, landed + LIGHT_AFTER, LIGHT_MS)

    /** Glow шаха: вспышка в первой половине, затем спад до 0.85. */
    fun checkGlow(ms: Float): Float {
        if (check == null) return 0f
        // Reduced motion holds the glow at its resting 0.85 with no flash.
        if (reduced) return 0.85f
        // Timed from the end of the first glide, the moving piece. Here p 0.25 gives 0.5, p 0.5
        // peaks at 1, and p 1 settles at 1 - 0.5 * 0.3 = 0.85.
        val p = part(ms, glides.first().end, CHECK_MS)
        return if (p < 0.5f) p * 2f else 1f - (p - 0.5f) * 0.3f
    }

    companion object {
        const val LIGHT_MS = 150
        const val LIGHT_AFTER = 150
        const val CHECK_MS = 300
        const val TAKEN_MARK_DELAY = 110
        /** Исчезновение взятой фигуры в шахматах. */
        const val CHESS_TAKEN_MS = 140
        const val TAKEN_GONE_AFTER = 80
        const val TAKEN_GONE_MS = 180
        const val JUMP_MS = 220
        const val JUMP_PAUSE_MS = 60
        const val CROWN_MS = 260
        const val CROWN_PAUSE_MS = 200
        const val PROMOTE_MS = 220
        const val ROOK_DELAY = 40
        const val REDUCED_MS = 120

        val MOVE_EASE = CubicBezierEasing(0.2f, 0f, 0f, 1f)
        val JUMP_EASE = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)
        val GONE_EASE = CubicBezierEasing(0.3f, 0f, 1f, 1f)
        val CARD_EASE = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)

        /** Длительность броска: 200 мс + 20 мс за каждую следующую клетку, не больше 300. */
        fun stepMs(cells: Int): Int = minOf(300, 200 + (maxOf(1, cells) - 1) * 20)

        /**
         * Squares are indexed rank * 8 + file on an 8x8 board.
         */
        private fun file(sq: Int) = sq % 8
        private fun rank(sq: Int) = sq / 8
        /**
         * The distance is the larger of the file gap and the rank gap, so a knight move counts as
         * 2 cells.
         */
        private fun cells(a: Int, b: Int) =
            maxOf(abs(file(a) - file(b)), abs(rank(a) - rank(b)))

        /** Взятый камень, перепрыгнутый диагональным прыжком из [a] в [b]. */
        private fun takenBetween(a: Int, b: Int, captured: List<Int>): Int? {
            val df = file(b) - file(a)
            val dr = rank(b) - rank(a)
            // Only an exact diagonal of at least two steps can jump a stone. The squares strictly
            // between are then scanned from `a` toward `b`, and the first one in `captured` is
            // returned; for example, 0 to 18 checks only square 9.
            if (abs(df) != abs(dr) || abs(df) < 2) return null
            return (1 until abs(df)).map {
                (rank(a) + it * dr.sign) * 8 + file(a) + it * df.sign
            }.firstOrNull { it in captured }
        }

        fun of(
            before: CharArray,
            after: CharArray,
            move: GameMove,
            draughts: Boolean,
            check: Int?,
            reduced: Boolean,
        ): MoveMotion {
            val piece = before[move.from]
            val lit = listOf(move.from, move.to)
            // Everything starts at 0 and lasts `REDUCED_MS`. The piece switches symbol at 0 if the
            // target square holds a different character afterwards, and `landed` and `total` both
            // equal `REDUCED_MS`.
            if (reduced) {
                // Сокращённое движение: всё укладывается в REDUCED_MS.
                return MoveMotion(before, after, draughts, listOf(
                    Glide(piece, listOf(move.from, move.to), listOf(0), listOf(REDUCED_MS),
                        false, becomes = after[move.to].takeIf { it != piece }, becomesAt = 0),
                ) + rookGlides(before, after, move, draughts, 0, REDUCED_MS),
                    taken = move.captured.map { Taken(it, before[it], -1, 0, REDUCED_MS) },
                    // В шашках при взятии передаётся путь прыжков.
                    path = if (draughts && move.capture) move.path else null,
                    lit = lit, landed = REDUCED_MS, total = REDUCED_MS, check = check, reduced = true,
                )
            }
            // Hop chain: one `JUMP_MS` leg per consecutive pair of path squares, with pauses
            // between legs; `t` is the running clock.
            if (draughts && move.capture && move.path.size >= 2) {
                val legs = ArrayList<Int>(); val durs = ArrayList<Int>()
                val gone = ArrayList<Taken>()
                val white = piece == 'w'
                var t = 0
                var tCrown = 0
                var crownLeg: Int? = null
                // An uppercase piece is never crowned again. A lowercase piece is crowned on
                // reaching rank 7 if it is 'w', or rank 0 otherwise.
                val mine = piece.isUpperCase()
                for (i in 0 until move.path.size - 1) {
                    legs.add(t); durs.add(JUMP_MS)
                    // The stone jumped on this leg is marked `TAKEN_MARK_DELAY` ms into the leg;
                    // its `goneAt` of 0 is replaced below.
                    val over = takenBetween(move.path[i], move.path[i + 1], move.captured)
                    if (over != null) gone.add(
                        Taken(over, before[over], t + TAKEN_MARK_DELAY, 0, TAKEN_GONE_MS),
                    )
                    t += JUMP_MS
                    val row = if (white) 7 else 0
                    // Шашка становится дамкой при первом выходе на последнюю горизонталь.
                    if (!mine && crownLeg == null && rank(move.path[i + 1]) == row) {
                        // `tCrown` is the landing moment of the crowning leg.
                        crownLeg = i; tCrown = t
                    }
                    // После коронации посреди пути пауза длиннее.
                    t += if (crownLeg == i && i < move.path.size - 2) CROWN_PAUSE_MS else JUMP_PAUSE_MS
                }
                // `last` is the landing of the final leg, and the pause added after it is ignored.
                // With two uncrowned legs, starts are [0, 280], `last` is 500, `mark` is 580 and
                // `goneAt` is 760, so all captured stones fade together from 580.
                val last = legs.last() + durs.last()
                val mark = last + TAKEN_GONE_AFTER
                val goneAt = mark + TAKEN_GONE_MS
                // Captured squares that no jump passed over still fade, but they are marked
                // halfway through the chain, at `last` / 2.
                val done = gone.map { it.square }.toSet()
                val withMarks = gone.map {
                    Taken(it.square, it.piece, it.markAt, mark, TAKEN_GONE_MS)
                } + move.captured.filter { it !in done }.map {
                    Taken(it, before[it], last / 2, mark, TAKEN_GONE_MS)
                }
                // The move lasts until the fade ends, or until `CROWN_MS` after crowning if that
                // is later. This value is passed as `landed`, and `total` + `CHECK_MS` is passed
                // as the full length.
                val total = maxOf(goneAt, if (crownLeg != null) tCrown + CROWN_MS else 0)
                return MoveMotion(before, after, true, listOf(
                    Glide(piece, move.path, legs, durs, true,
                        crownLeg = crownLeg, crownAt = tCrown),
                ), withMarks, move.path, lit, total, total + CHECK_MS, check, false)
            }

            // Один бросок: обычный ход шашки или шахматной фигуры.
            val cellsTo = cells(move.from, move.to)
            // One cell gives 200 ms and a three-cell slide 240 ms; six or more cells cap at 300
            // ms, and a zero distance still counts as one cell.
            val dur = stepMs(cellsTo)
            // Crowning is detected by a lowercase piece appearing as uppercase on its target
            // square afterwards.
            val crown = draughts && piece.isLowerCase() && after[move.to].isUpperCase()
            val promo = !draughts && move.promotion != null
            val glide = Glide(
                piece, listOf(move.from, move.to), listOf(0), listOf(dur),
                false,
                crownLeg = if (crown) 0 else null, crownAt = dur,
                // Превращение пешки: фигура меняет значок по окончании броска.
                becomes = if (promo) after[move.to] else null, becomesAt = dur,
            )
            // Each captured square starts fading at 60% of the glide; for example, dur 240 gives
            // `goneAt` 144, and the piece is gone at 284.
            val gone = move.captured.map {
                Taken(it, before[it], -1, (dur * 0.6f).toInt(), CHESS_TAKEN_MS)
            }
            // Ход заканчивается после превращения, коронации или исчезновения взятых фигур.
            val headDone = when {
                // A promotion waits `PROMOTE_MS` after landing and crowning waits `CROWN_MS`.
                // Otherwise the move waits for the later of landing and the last fade; for
                // example, dur 200 with a capture gives max(200, 120 + 140) = 260.
                promo -> dur + PROMOTE_MS
                crown -> dur + CROWN_MS
                else -> maxOf(dur, gone.maxOfOrNull { it.goneAt + it.goneDur } ?: 0)
            }
            // A castling rook starts `ROOK_DELAY` later with the same duration, so it ends after
            // the king: with a king dur of 220 the rook ends at 260, and `total` takes the
            // maximum.
            val glides = listOf(glide) + rookGlides(before, after, move, draughts, ROOK_DELAY, dur)
            val glideEnd = glides.maxOf { it.end }
            val total = maxOf<Int>(headDone, glideEnd)
            // `landed` is `total`, and the full length is `total` + `CHECK_MS` whether or not
            // there is a check.
            return MoveMotion(before, after, draughts, glides,
                gone, null, lit, total, total + maxOf<Int>(CHECK_MS, if (check != null) CHECK_MS else 0),
                check, false,
            )
        }

        /** Ладья при рокировке: отдельный бросок с задержкой [delay]. */
        private fun rookGlides(
            before: CharArray, after: CharArray, m: GameMove, draughts: Boolean, delay: Int, dur: Int,
        ): List<Glide> {
            if (draughts) return emptyList()
            val p = before[m.from]
            // Only a chess king moving two files counts as castling.
            if (p.uppercaseChar() != 'K' || abs(file(m.from) - file(m.to)) != 2) return emptyList()
            val rook = if (p.isUpperCase()) 'R' else 'r'
            // The rook is found by comparing the boards: its origin is the first square other than
            // `from` that loses this rook, and its target is the first square other than `to` that
            // gains it. If either square is missing, no rook glide is made.
            val a = (0 until 64).firstOrNull { it != m.from && before[it] == rook && after[it] == '.' } ?: return emptyList()
            val b = (0 until 64).firstOrNull { it != m.to && before[it] == '.' && after[it] == rook } ?: return emptyList()
            return listOf(Glide(rook, listOf(a, b), listOf(delay), listOf(dur), false))
        }

        /** Отклик пружины 0 → 1 с затуханием [damping] и жёсткостью [stiffness]. */
        fun spring(ms: Float, damping: Float, stiffness: Float): Float {
            // Step response of a damped oscillator with natural frequency sqrt(`stiffness`) and
            // damping ratio `damping`, with time in seconds; zero or negative time gives 0.
            if (ms <= 0f) return 0f
            val t = ms / 1000f
            val w = sqrt(stiffness)
            // A ratio of 1 or more uses the critically damped form; for example, stiffness 400 (w
            // 20) at 100 ms gives 1 - e^-2 * 3 ≈ 0.59.
            if (damping >= 1f) return 1f - exp(-w * t) * (1f + w * t)
            // Below 1, the response overshoots 1 and oscillates at the damped frequency `wd` while
            // settling.
            val wd = w * sqrt(1f - damping * damping)
            return 1f - exp(-damping * w * t) *
                (cos(wd * t) + damping * w / wd * sin(wd * t))
        }

        /**
         * Linear progress through [`start`, `start` + `dur`], clamped to 0..1; for example, ms 225
         * with `start` 150 and `dur` 150 gives 0.5. A non-positive `dur` becomes a step at
         * `start`.
         */
        fun part(ms: Float, start: Int, dur: Int): Float =
            if (dur <= 0) (if (ms >= start) 1f else 0f) else ((ms - start) / dur).coerceIn(0f, 1f)

        /** Колокол 0→1→0. */
        fun bump(p: Float): Float = sin(p.coerceIn(0f, 1f) * PI.toFloat())
    }
}
