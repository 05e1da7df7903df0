package com.zenmerex.app.core.games

/**
 * Правила шашек. Клетки 0..63; тёмные — (row+col)%2==0. Шашка ходит вперёд
 * по диагонали на соседнюю клетку и бьёт в любую сторону через клетку;
 * дамка ходит и бьёт на любое расстояние через пустые клетки, с приземлением
 * на любую пустую клетку за взятой фигурой. Ничья — после [QUIET_DRAW] ходов
 * дамками без взятия подряд или при трёхкратном повторении позиции.
 */
object Draughts {
  const val EMPTY = '.'

  /** Ходов дамками без взятия подряд до ничьей. */
  const val QUIET_DRAW = 30

  data class State(val board: CharArray, val turn: Char, val quiet: Int = 0) {
    override fun equals(other: Any?) =
      other is State && board.contentEquals(other.board) && turn == other.turn && quiet == other.quiet
    /**
     * Leaves out quiet, which equals compares, so equal states still get equal hashes.
     */
    override fun hashCode() = board.contentHashCode() * 31 + turn.hashCode()
  }

  /** Запись хода: [path] — поля (≥2), [captured] пуст у тихих. */
  data class Move(
    val path: List<Int>,
    val captured: List<Int>,
    val crowns: Boolean,
    val king: Boolean,
  ) {
    val from get() = path.first()
    val to get() = path.last()
  }

  private fun other(c: Char) = if (c == 'w') 'b' else 'w'
  private fun lastRank(c: Char) = if (c == 'w') 7 else 0
  private fun isKing(p: Char) = p == 'W' || p == 'B'
  private fun colorOf(p: Char): Char? =
    if (p == EMPTY) null else p.lowercaseChar()

  fun isDark(sq: Int) = (sq % 8 + sq / 8) % 2 == 0

  /** Соседняя клетка или −1 (выпал за доску). */
  private fun step(sq: Int, df: Int, dr: Int): Int = Chess.step(sq, df, dr)

  // ── запись ──────────────────────────────────────────────────────────────────

  private const val FILES = "abcdefgh"
  /**
   * Square 12 gives "e2": file 12%8=4, rank 12/8+1=2.
   */
  fun squareName(sq: Int) = "${FILES[sq % 8]}${sq / 8 + 1}"

  // ── начальная позиция ───────────────────────────────────────────────────────

  /** Начальная позиция: шашки только на тёмных клетках. */
  fun start(): State {
    val board = CharArray(64) { EMPTY }
    // Rows 0..2 are white and 5..7 are black, which gives 12 men each.
    for (i in 0..63) if (isDark(i)) when {
      i / 8 <= 2 -> board[i] = 'w'
      i / 8 >= 5 -> board[i] = 'b'
    }
    return State(board, 'w')
  }

  // ── разбор и запись позиции ─────────────────────────────────────────────────

  /** Разбор »W:a1,Kc3/B:f6,h8«, или null: неверный формат, одна сторона
   *  дважды, клетка неверна, не тёмная или занята дважды. */
  fun parse(text: String): State? {
    val m = Regex("^([WB]):(.*)/([WB]):(.*)$").find(text.trim()) ?: return null
    val first = m.groupValues[1]; val fSide = m.groupValues[2]
    val second = m.groupValues[3]; val sSide = m.groupValues[4]
    // The same side twice, such as W and W, is rejected.
    if (first == second) return null
    val board = CharArray(64) { EMPTY }
    val turn = if (first == "W") 'w' else 'b'
    fun put(color: Char, list: String): Boolean {
      for (tok in list.split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
        val king = tok.startsWith('K')
        val sq = Chess.squareOf(if (king) tok.drop(1) else tok)
        if (sq < 0 || !isDark(sq) || board[sq] != EMPTY) return false
        board[sq] = if (king) color.uppercaseChar() else color
      }
      return true
    }
    // The first side is the one to move. For "W:a1,Kc3/B:f6,h8", white moves, with a man on a1 and
    // a king on c3.
    val ok = put(turn, fSide) && put(other(turn), sSide)
    return if (ok) State(board, turn) else null
  }

  private fun textSide(state: State, c: Char) = (0..63)
    .filter { colorOf(state.board[it]) == c }
    .joinToString(",") { "${if (isKing(state.board[it])) "K" else ""}${squareName(it)}" }

  /** Запись позиции — обратная к [parse] (сторона на ходу — первая). */
  fun text(s: State): String =
    "${s.turn.uppercaseChar()}:${textSide(s, s.turn)}/" +
      "${other(s.turn).uppercaseChar()}:${textSide(s, other(s.turn))}"

  // ── ядро ходов ──────────────────────────────────────────────────────────────

  /** Все полные серии взятий фигуры с клетки [from]. Доска не меняется:
   *  исходная клетка считается свободной, взятые фигуры копятся в списке. */
  private fun capturesFrom(board: CharArray, from: Int): List<Move> {
    val piece = board[from]
    // Callers pass only occupied squares, so colorOf is not null here.
    val c = colorOf(piece)!!
    val res = ArrayList<Move>()
    walk(res, piece, board, from, c, from, isKing(piece), false, listOf(from), emptyList())
    return res
  }

  /**
   * The moving piece has left its start square, so that square counts as empty. Taken pieces stay
   * on the board until the series ends, so they still block the way.
   */
  private fun free(from: Int, board: CharArray, sq: Int) =
    sq == from || board[sq] == EMPTY
  /**
   * A piece already in used cannot be taken twice, even though it is still on the board.
   */
  private fun enemyAt(board: CharArray, from: Int, c: Char, sq: Int, used: List<Int>) =
    board[sq].let { it != EMPTY && sq != from } &&
      colorOf(board[sq]) == other(c) && sq !in used

  /** Взятия дальше с поля [pos]: (взятая фигура, все поля приземления). */
  private class Take(val over: Int, val lands: List<Int>)

  private fun takes(
    board: CharArray, from: Int, c: Char, pos: Int, kingNow: Boolean,
    used: List<Int>,
  ): List<Take> {
    val out = ArrayList<Take>()
    for ((dx, dy) in DIRS) {
      if (!kingNow) {
        val over = step(pos, dx, dy); val land = if (over >= 0) step(over, dx, dy) else -1
        if (land >= 0 && enemyAt(board, from, c, over, used) &&
          free(from, board, land)
        ) out.add(Take(over, listOf(land)))
      } else {
        var sq = step(pos, dx, dy)
        while (sq >= 0 && free(from, board, sq)) sq = step(sq, dx, dy)
        if (sq >= 0 && enemyAt(board, from, c, sq, used)) {
          val lands = ArrayList<Int>()
          var land = step(sq, dx, dy)
          while (land >= 0 && free(from, board, land)) {
            lands.add(land); land = step(land, dx, dy)
          }
          if (lands.isNotEmpty()) out.add(Take(sq, lands))
        }
      }
    }
    return out
  }

  private fun becomes(kingNow: Boolean, c: Char, to: Int) =
    kingNow || to / 8 == lastRank(c)

  private fun walk(
    out: MutableList<Move>, piece: Char, board: CharArray, from: Int,
    c: Char, pos: Int, kingNow: Boolean, crowned: Boolean,
    path: List<Int>, used: List<Int>,
  ) {
    val next = takes(board, from, c, pos, kingNow, used)
    if (next.isEmpty()) {
      // Серия кончилась; ход записывается, только если было хоть одно взятие.
      if (used.isNotEmpty()) out.add(Move(path, used, crowned, isKing(piece)))
      return
    }
    for (tk in next) {
      val nextUsed = used + tk.over
      // Если с каких-то полей приземления бой продолжается, берутся только они.
      val safe = tk.lands.filter {
        takes(board, from, c, it, becomes(kingNow, c, it), nextUsed).isNotEmpty()
      }
      for (land in safe.ifEmpty { tk.lands }) {
        // A man that lands on the last rank carries on the same series as a king, and the move is
        // marked as crowning.
        walk(out, piece, board, from, c, land, becomes(kingNow, c, land),
          crowned || !kingNow && becomes(kingNow, c, land),
          path + land, nextUsed)
      }
    }
  }

  /** Все ходы стороны на ходе; если есть взятия — только взятия. */
  fun legal(s: State): List<Move> {
    val c = s.turn
    val captures = ArrayList<Move>()
    for (sq in 0..63) if (colorOf(s.board[sq]) == c) captures.addAll(capturesFrom(s.board, sq))
    // Different series can end up with the same squares in the same order. Keeping one move per
    // notation drops these duplicates.
    if (captures.isNotEmpty()) return captures.distinctBy { notation(it) }
    val res = ArrayList<Move>()
    val forward = if (c == 'w') 1 else -1
    for (sq in 0..63) {
      val piece = s.board[sq]
      if (colorOf(piece) != c) continue
      for ((dx, dy) in DIRS) {
        if (isKing(piece)) {
          var d = step(sq, dx, dy)
          while (d >= 0 && s.board[d] == EMPTY) {
            res.add(Move(listOf(sq, d), emptyList(), false, true)); d = step(d, dx, dy)
          }
        } else if (dy == forward) {
          val to = step(sq, dx, dy)
          if (to >= 0 && s.board[to] == EMPTY)
            res.add(Move(listOf(sq, to), emptyList(), to / 8 == lastRank(c), false))
        }
      }
    }
    return res
  }

  /** Нотация: поля через двоеточие для боя, через дефис для тихого хода. */
  fun notation(m: Move): String =
    m.path.joinToString(if (m.captured.isNotEmpty()) ":" else "-") { squareName(it) }

  /** Применить ход (корона — из записи хода); ход переходит к другой стороне. */
  fun apply(s: State, m: Move): State {
    val board = s.board.copyOf()
    val piece = board[m.from]
    val c = colorOf(piece)!!
    board[m.from] = EMPTY
    for (sq in m.captured) board[sq] = EMPTY
    board[m.to] = if (isKing(piece) || m.crowns) c.uppercaseChar() else c
    // Only a quiet king move adds to the count. Any capture or man move resets it to 0.
    val quiet = if (m.captured.isEmpty() && isKing(piece)) s.quiet + 1 else 0
    return State(board, other(c), quiet)
  }

  /** Ключ для повторения: позиция и сторона на ходе. */
  fun key(s: State) = text(s)

  fun end(s: State, keys: List<String>, legal: List<Move> = legal(s)): Chess.End? {
    // The first own piece decides the result. If the side to move has no pieces, the loop ends and
    // that side loses.
    for (sq in 0..63) {
      val p = s.board[sq]
      if (colorOf(p) != s.turn) continue
      // Having no moves is checked before the draw rules, so a side that is stuck loses even when
      // a draw is also due.
      if (legal.isEmpty()) return Chess.End(other(s.turn), "no-moves")
      if (s.quiet >= QUIET_DRAW) return Chess.End(null, "kings-only")
      // Keys come from text, which leaves out quiet, so positions repeat whatever the quiet count
      // is.
      if (keys.count { it == key(s) } >= 3) return Chess.End(null, "threefold")
      return null
    }
    return Chess.End(other(s.turn), "no-pieces")
  }

  fun perft(s: State, depth: Int): Long {
    if (depth == 0) return 1
    val ms = legal(s)
    // At depth 1 the moves are counted without being applied.
    if (depth == 1) return ms.size.toLong()
    var total = 0L
    for (m in ms) total += perft(apply(s, m), depth - 1)
    return total
  }

  private val DIRS = arrayOf(1 to 1, -1 to 1, 1 to -1, -1 to -1)
}
