package com.zenmerex.app.core.games

/**
 * A complete, dependency-free chess engine: every piece, both colors,
 * castling, en passant, promotion, check, checkmate, stalemate, the draws,
 * and the standard record of play.
 *
 * No Android here either; it is plain Kotlin values in and values out.
 *
 * Board representation: 64 squares, little-endian (`a1 = 0`, `h8 = 63`), a flat
 * `CharArray` so a move is one array copy. Piece letters are FEN letters
 * (uppercase = white, lowercase = black, `.` = empty), which keeps the engine
 * and the FEN parser honest about each other.
 */
object Chess {
    const val EMPTY = '.'
    private const val FILES = "abcdefgh"
    const val START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"

    /**
     * The complete position: board, side to move, castling rights, the en
     * passant target, and the counters FIDE keeps. Two states with the same
     * [key] are the same position for repetition purposes — the clocks are
     * deliberately excluded there, exactly as the draw rule does.
     */
    data class State(
        val board: CharArray,
        val turn: Char,
        /** Any subset of `KQkq`. */
        val castling: String,
        /** 0..63, or -1 for none. */
        val ep: Int,
        val halfmove: Int,
        val fullmove: Int,
    ) {
        override fun equals(other: Any?): Boolean =
            other is State && board.contentEquals(other.board) && turn == other.turn &&
                castling == other.castling && ep == other.ep && halfmove == other.halfmove &&
                fullmove == other.fullmove

        // Hashes only the board and the side to move; equal states still hash alike.
        override fun hashCode(): Int = board.contentHashCode() * 31 + turn.hashCode()
    }

    /**
     * One move, fully described — what a human-readable move list is built
     * from, and what SAN is derived from.
     */
    data class Move(
        val from: Int,
        val to: Int,
        /** The moving piece, uppercase: `P N B R Q K`. */
        val piece: Char,
        /** Uppercase captured piece, or null for a quiet move. */
        val captured: Char? = null,
        /** Promotion choice, uppercase — always present when promoting. */
        val promotion: Char? = null,
        /** `K` or `Q` for the two castles, otherwise null. */
        val castle: Char? = null,
        val enPassant: Boolean = false,
        /** A pawn advancing two — the only move that sets the ep target. */
        val double: Boolean = false,
    )

    /** Why a game is over, and who won; [winner] is null for a draw. */
    data class End(val winner: Char?, val reason: String)

    private val KNIGHT = arrayOf(1 to 2, 2 to 1, 2 to -1, 1 to -2, -1 to -2, -2 to -1, -2 to 1, -1 to 2)
    private val KING = arrayOf(1 to 0, 1 to 1, 0 to 1, -1 to 1, -1 to 0, -1 to -1, 0 to -1, 1 to -1)
    private val DIAGONAL = arrayOf(1 to 1, 1 to -1, -1 to 1, -1 to -1)
    private val STRAIGHT = arrayOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)
    private val QUEEN = DIAGONAL + STRAIGHT

    // ------------------------------------------------------------------
    // Small board helpers.
    // ------------------------------------------------------------------

    private fun colorOf(p: Char): Char? = when {
        p == EMPTY -> null
        p.isUpperCase() -> 'w'
        else -> 'b'
    }

    private fun piece(side: Char, type: Char): Char = if (side == 'w') type else type.lowercaseChar()

    fun squareName(sq: Int): String = "" + FILES[sq % 8] + (sq / 8 + 1)

    fun squareOf(name: String): Int {
        if (name.length != 2) return -1
        val f = name[0] - 'a'
        val r = name[1] - '1'
        if (f !in 0..7 || r !in 0..7) return -1
        return r * 8 + f
    }

    /** The square one step from [sq] by a delta, or -1 off the edge. */
    fun step(sq: Int, df: Int, dr: Int): Int {
        val f = sq % 8 + df
        val r = sq / 8 + dr
        return if (f !in 0..7 || r !in 0..7) -1 else r * 8 + f
    }

    // ------------------------------------------------------------------
    // FEN — the text format of a position.
    // ------------------------------------------------------------------

    fun parseFen(fen: String): State? {
        val parts = fen.trim().split(Regex(" "))
        if (parts.size < 4) return null
        val rows = parts[0].split('/')
        if (rows.size != 8) return null
        val board = CharArray(64) { EMPTY }
        for ((i, row) in rows.withIndex()) {
            var sq = (7 - i) * 8
            for (c in row) {
                when {
                    c in '1'..'8' -> sq += c - '0'
                    c in "PNBRQKpnbrqk" -> {
                        if (sq > 63) return null
                        board[sq++] = c
                    }
                    else -> return null
                }
            }
            if (sq != (7 - i) * 8 + 8) return null
        }
        val turn = when (parts[1]) { "w" -> 'w'; "b" -> 'b'; else -> return null }
        val castling = if (parts[2] == "-") "" else "KQkq".filter { it in parts[2] }
        val ep = if (parts[3] == "-") -1 else squareOf(parts[3]).also { if (it < 0) return null }
        val half = parts.getOrNull(4)?.toIntOrNull() ?: 0
        val full = parts.getOrNull(5)?.toIntOrNull() ?: 1
        return State(board, turn, castling, ep, half, full)
    }

    fun toFen(s: State): String {
        val placement = (7 downTo 0).map { r ->
            val line = StringBuilder()
            var blanks = 0
            for (f in 0..7) {
                val p = s.board[r * 8 + f]
                if (p == EMPTY) {
                    blanks++
                } else {
                    if (blanks > 0) line.append(blanks); blanks = 0
                    line.append(p)
                }
            }
            if (blanks > 0) line.append(blanks)
            line.toString()
        }.joinToString("/")
        val ep = if (s.ep >= 0) squareName(s.ep) else "-"
        val castling = s.castling.ifEmpty { "-" }
        return "$placement ${s.turn} $castling $ep ${s.halfmove} ${s.fullmove}"
    }

    fun start(): State = parseFen(START_FEN)!!

    // ------------------------------------------------------------------
    // Move generation.
    // ------------------------------------------------------------------

    /**
     * Is [sq] attacked by [by]? The core query: castling legality, king
     * safety, and check detection are all the same question asked in place.
     */
    fun attacked(board: CharArray, sq: Int, by: Char): Boolean {
        val forward = if (by == 'w') -1 else 1 // the rank a pawn must stand on to attack sq
        for (df in intArrayOf(-1, 1)) {
            val from = step(sq, df, forward)
            if (from >= 0 && board[from] == piece(by, 'P')) return true
        }
        for ((df, dr) in KNIGHT) {
            val from = step(sq, df, dr)
            if (from >= 0 && board[from] == piece(by, 'N')) return true
        }
        for ((df, dr) in KING) {
            val from = step(sq, df, dr)
            if (from >= 0 && board[from] == piece(by, 'K')) return true
        }
        return attackedSlide(sq, board, by, DIAGONAL, "BQ") || attackedSlide(sq, board, by, STRAIGHT, "RQ")
    }

    private fun attackedSlide(sq: Int, board: CharArray, by: Char, dirs: Array<Pair<Int, Int>>, pieces: String): Boolean {
        for ((df, dr) in dirs) {
            var from = step(sq, df, dr)
            while (from >= 0) {
                val p = board[from]
                if (p == EMPTY) {
                    from = step(from, df, dr)
                    continue
                }
                if (colorOf(p) == by && p.uppercaseChar() in pieces) return true
                break
            }
        }
        return false
    }

    /** Is [side]'s king attacked right now? */
    fun inCheck(state: State, side: Char = state.turn): Boolean {
        val king = state.board.indexOf(piece(side, 'K'))
        return king >= 0 && attacked(state.board, king, other(side))
    }

    /**
     * Every move the side to play may make, without yet checking whether it
     * leaves its own king in check. Castling's empty/not-through-check
     * conditions are part of generation, because they are about squares, not
     * about the resulting position's king.
     */
    private fun pseudoMoves(state: State): List<Move> {
        val out = ArrayList<Move>(48)
        val me = state.turn
        val board = state.board
        for (from in 0..63) {
            val p = board[from]
            if (p == EMPTY || colorOf(p) != me) continue
            val type = p.uppercaseChar()
            when (type) {
                'P' -> {
                    val dir = if (me == 'w') 1 else -1
                    val startRank = if (me == 'w') 1 else 6
                    val promoRank = if (me == 'w') 7 else 0
                    val one = step(from, 0, dir)
                    if (one >= 0 && board[one] == EMPTY) {
                        addPawnMoves(from, one, null, promoRank, out)
                        val two = step(from, 0, dir * 2)
                        if (from / 8 == startRank && two >= 0 && board[two] == EMPTY) {
                            out.add(Move(from, two, 'P', double = true))
                        }
                    }
                    for (df in intArrayOf(-1, 1)) {
                        val to = step(from, df, dir)
                        if (to < 0) continue
                        val target = board[to]
                        when {
                            target != EMPTY && colorOf(target) != me ->
                                addPawnMoves(from, to, target.uppercaseChar(), promoRank, out)
                            target == EMPTY && to == state.ep ->
                                out.add(Move(from, to, 'P', captured = 'P', enPassant = true))
                        }
                    }
                }
                else -> {
                    val reach = if (type == 'K') KING else if (type == 'N') KNIGHT else null
                    if (reach != null) {
                        for ((df, dr) in reach) {
                            val to = step(from, df, dr)
                            if (to < 0) continue
                            val target = board[to]
                            if (target == EMPTY) out.add(Move(from, to, type))
                            else if (colorOf(target) != me) out.add(Move(from, to, type, target.uppercaseChar()))
                        }
                    } else {
                        val dirs = if (type == 'B') DIAGONAL else if (type == 'R') STRAIGHT else QUEEN
                        for ((df, dr) in dirs) {
                            var to = step(from, df, dr)
                            while (to >= 0) {
                                val target = board[to]
                                if (target == EMPTY) {
                                    out.add(Move(from, to, type))
                                } else {
                                    if (colorOf(target) != me) out.add(Move(from, to, type, target.uppercaseChar()))
                                    break
                                }
                                to = step(to, df, dr)
                            }
                        }
                    }
                    if (type == 'K') {
                        val home = if (me == 'w') 4 else 60
                        val foe = other(me)
                        if (from == home && !attacked(board, home, foe)) {
                            if (state.castling.contains(piece(me, 'K'))) {
                                if (board[home + 3] == piece(me, 'R') &&
                                    board[home + 1] == EMPTY && board[home + 2] == EMPTY &&
                                    !attacked(board, home + 1, foe) && !attacked(board, home + 2, foe)
                                ) out.add(Move(from, home + 2, 'K', castle = 'K'))
                            }
                            if (state.castling.contains(piece(me, 'Q'))) {
                                if (board[home - 4] == piece(me, 'R') &&
                                    board[home - 1] == EMPTY && board[home - 2] == EMPTY && board[home - 3] == EMPTY &&
                                    !attacked(board, home - 1, foe) && !attacked(board, home - 2, foe)
                                ) out.add(Move(from, home - 2, 'K', castle = 'Q'))
                            }
                        }
                    }
                }
            }
        }
        return out
    }

    /** Adds a pawn move, expanded into the four promotion choices on the last rank. */
    private fun addPawnMoves(from: Int, to: Int, captured: Char?, promoRank: Int, out: MutableList<Move>) {
        if (to / 8 == promoRank) {
            for (promo in "QRBN") out.add(Move(from, to, 'P', captured, promo))
        } else {
            out.add(Move(from, to, 'P', captured))
        }
    }

    fun apply(state: State, move: Move): State {
        val board = state.board.copyOf()
        val me = state.turn
        board[move.from] = EMPTY
        board[move.to] = piece(me, move.promotion ?: move.piece)
        if (move.enPassant) board[move.to - if (me == 'w') 8 else -8] = EMPTY
        if (move.castle == 'K') {
            board[move.to + 1] = EMPTY; board[move.to - 1] = piece(me, 'R')
        }
        if (move.castle == 'Q') {
            board[move.to - 2] = EMPTY; board[move.to + 1] = piece(me, 'R')
        }
        val rights = (RIGHTS_OF[move.from] ?: "") + (RIGHTS_OF[move.to] ?: "")
        val castling = state.castling.filterNot { it in rights }
        val ep = if (move.double) (move.from + move.to) / 2 else -1
        val half = if (move.piece == 'P' || move.captured != null) 0 else state.halfmove + 1
        val full = if (me == 'b') state.fullmove + 1 else state.fullmove
        return State(board, other(me), castling, ep, half, full)
    }

    /** The castling-right consequences of touching a given corner or king home. */
    private val RIGHTS_OF = mapOf(0 to "Q", 7 to "K", 4 to "KQ", 56 to "q", 63 to "k", 60 to "kq")

    /** Every legal move in [state]. */
    fun legal(state: State): List<Move> = pseudoMoves(state).filter { !inCheck(apply(state, it), state.turn) }

    /** A move in UCI coordinate notation, e2e4 style, castling as king moves. */
    fun uci(move: Move): String {
        val promotion = move.promotion?.lowercaseChar()?.toString() ?: ""
        return squareName(move.from) + squareName(move.to) + promotion
    }

    /**
     * Standard algebraic notation, derived the way humans write it: piece
     * letter (pawn: file only on capture), disambiguation only when two pieces
     * of the kind can reach the same square, `x` on capture, `=Q` on
     * promotion, `+`/`#` on check.
     *
     * [legal] is the legal move list of [state], used for disambiguation.
     * [after] carries the state reached and THAT state's legal moves, so they
     * need not be recomputed; the suffix needs the replies to tell `+` from `#`.
     */
    fun san(
        state: State,
        move: Move,
        legal: List<Move> = this.legal(state),
        after: Pair<State, List<Move>>? = null,
    ): String {
        val body = when {
            move.castle != null -> if (move.castle == 'K') "O-O" else "O-O-O"
            move.piece == 'P' -> {
                val file = if (move.captured != null) "${FILES[move.from % 8]}x" else ""
                file + squareName(move.to) + (move.promotion?.let { "=$it" } ?: "")
            }
            else -> {
                val siblings = legal.filter {
                    it.piece == move.piece && it.to == move.to && it.from != move.from
                }
                val disambig = when {
                    siblings.isEmpty() -> ""
                    siblings.none { it.from % 8 == move.from % 8 } -> FILES[move.from % 8].toString()
                    siblings.none { it.from / 8 == move.from / 8 } -> "" + (move.from / 8 + 1)
                    else -> squareName(move.from)
                }
                move.piece + disambig + (if (move.captured != null) "x" else "") + squareName(move.to)
            }
        }
        val next = after?.first ?: apply(state, move)
        return if (inCheck(next)) body + (if ((after?.second ?: this.legal(next)).isEmpty()) "#" else "+")
        else body
    }

    // ------------------------------------------------------------------
    // Game end.
    // ------------------------------------------------------------------

    /**
     * The repetition key: position without the move clocks, and with the en
     * passant square only when a capture on it is actually legal — because
     * that is the only way it can matter, and positions must compare equal
     * when they are the same.
     */
    fun key(state: State, legal: List<Move> = this.legal(state)): String {
        val ep = if (legal.any { it.enPassant }) squareName(state.ep) else "-"
        val fields = toFen(state).split(' ')
        return fields.take(3).joinToString(" ") + " " + ep
    }

    /** Material too thin to ever deliver mate by any sequence. */
    fun insufficientMaterial(board: CharArray): Boolean {
        val minors = ArrayList<Pair<Char, Int>>() // piece to square
        for (sq in 0..63) {
            val p = board[sq]
            if (p == EMPTY) continue
            when (p.uppercaseChar()) {
                'K' -> {}
                'B', 'N' -> minors.add(p.uppercaseChar() to sq)
                else -> return false // any pawn, rook or queen: mate is possible
            }
        }
        return when {
            minors.size <= 1 -> true // K v K, K+m v K
            minors.all { it.first == 'B' } ->
                // Only bishops, all on squares of the same color: no mate exists.
                minors.map { (it.second / 8 + it.second % 8) % 2 }.toSet().size == 1
            else -> false
        }
    }

    /**
     * The draw bookkeeping the state carries (halfmove) plus what it cannot
     * (the position history), folded into one verdict. Checked in the order a
     * human would: mate/stalemate are the game, draws are claims or
     * automatics.
     */
    fun end(state: State, keys: List<String>, legal: List<Move> = this.legal(state)): End? = when {
        legal.isEmpty() -> {
            if (inCheck(state)) End(other(state.turn), "checkmate") else End(null, "stalemate")
        }
        insufficientMaterial(state.board) -> End(null, "material")
        state.halfmove >= 100 -> End(null, "fifty")
        key(state, legal).let { current -> keys.count { it == current } } >= 3 -> End(null, "threefold")
        else -> null
    }

    /** The node count that verifies a move generator. */
    fun perft(state: State, depth: Int): Long {
        if (depth == 0) return 1
        val moves = legal(state)
        if (depth == 1) return moves.size.toLong()
        return moves.fold(0L) { acc, m -> acc + perft(apply(state, m), depth - 1) }
    }

    private fun other(c: Char) = if (c == 'w') 'b' else 'w'
}
