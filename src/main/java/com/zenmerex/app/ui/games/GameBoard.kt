package com.zenmerex.app.ui.games

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Overlay colours for highlights, hints and capture marks.
private val LAST = Color(0xFFF7BA40).copy(alpha = 0.5f)
private val SELECTED = Color(0xFFF7B028).copy(alpha = 0.82f)
private val HINT = Color(0xFF2B2540).copy(alpha = 0.30f)
private val AMBER = Color(0xFFF2A419)
private val RED = Color(0xFFE34948)

@Composable
fun GameBoard(
  board: CharArray,               // 64 cells, index = rank*8 + file, '.' empty
  draughts: Boolean,
  marks: BoardMarks,              // everything the rules know about the position, in one place
  description: String,            // announced by accessibility services
  modifier: Modifier = Modifier,
  flipped: Boolean = false,
  coords: Boolean = true,
  radius: Dp = 14.dp,
  /** TalkBack can't walk inside a Canvas, so the squares that mean something get named here
   *  as custom accessibility actions. */
  actions: List<Pair<String, () -> Unit>> = emptyList(),
  motion: MoveMotion? = null,
  clock: () -> Float = { -1f },
  onSquare: ((Int) -> Unit)? = null,
) {
  val dress = LocalBoardDress.current
  val light = Color(dress.board.light)
  val dark = Color(dress.board.dark)
  val measurer = rememberTextMeasurer()
  val coordStyle = remember { TextStyle(fontSize = 9.sp, fontWeight = FontWeight.Bold) }
  val tap = onSquare?.let {
    Modifier.pointerInput(flipped, it) {
      detectTapGestures { o ->
        val cell = size.width / 8f
        val col = (o.x / cell).toInt().coerceIn(0, 7)
        val row = (o.y / cell).toInt().coerceIn(0, 7)
        it(squareAt(col, row, flipped))
      }
    }
  } ?: Modifier
  Canvas(
    modifier
      .fillMaxWidth()
      .aspectRatio(1f)
      .clip(RoundedCornerShape(radius))
      .semantics {
        contentDescription = description
        if (actions.isNotEmpty()) customActions =
          actions.map { (label, act) -> CustomAccessibilityAction(label) { act(); true } }
      }
      .then(tap)
  ) {
    drawBoard(light, dark, board, draughts, marks, flipped, coords, measurer, coordStyle, dress, motion, clock)
  }
}

/** Draws a piece from the dress's set, falling back to the flat pieces. */
fun DrawScope.drawDressed(
  dress: BoardDress, letter: Char, white: Boolean,
  topLeft: Offset, size: Float, alpha: Float = 1f
) {
  if (!with(PieceArt) { drawSetPiece(if (white) dress.white else dress.black, letter, white, topLeft, size, alpha) })
    with(GamePieces) { drawPiece(letter, white, topLeft, size, alpha) }
}

/** Flipped = black-at-bottom: file/rank walk backwards.
 *  Square -> (col, row) in the orientation the board is drawn in. Inverse of [squareAt]. */
fun cellOf(sq: Int, flipped: Boolean): Pair<Int, Int> =
  if (flipped) 7 - sq % 8 to sq / 8 else sq % 8 to 7 - sq / 8

private fun DrawScope.drawBoard(
  light: Color, dark: Color, board: CharArray, draughts: Boolean,
  marks: BoardMarks,
  flipped: Boolean, coords: Boolean, measurer: TextMeasurer, coordStyle: TextStyle,
  dress: BoardDress, motion: MoveMotion?, clock: () -> Float
) {
  val cell = size.width / 8f
  fun corner(sq: Int) = cellOf(sq, flipped).let { (c, r) -> Offset(c * cell, r * cell) }
  fun center(sq: Int) = corner(sq) + Offset(cell / 2f, cell / 2f)

  for (sq in 0..63) {
    val dark2 = (sq % 8 + sq / 8) % 2 == 0
    drawRect(if (dark2) dark else light, corner(sq), Size(cell, cell))
  }

  // While a move is animating, the animation frame replaces the static overlays.
  val ms = clock()
  val mo = motion?.takeIf { ms >= 0 && ms < it.total }
  if (mo != null) {
    drawMotion(mo, ms, cell, ::corner, ::center, dress)
    if (coords) drawCoords(cell, flipped, light, dark, measurer, coordStyle)
    return
  }

  for (sq in marks.last) drawRect(LAST, corner(sq), Size(cell, cell))
  marks.selected?.let { drawRect(SELECTED, corner(it), Size(cell, cell)) }
  marks.check?.let {
    drawRect(
      Brush.radialGradient(
        listOf(Color(0xFFFF4D4D).copy(alpha = .95f), RED.copy(alpha = .55f), RED.copy(alpha = 0f)),
        center(it), cell / 2f
      ), corner(it), Size(cell, cell)
    )
  }
  for (sq in marks.must) {
    val inset = 0.05f * cell
    drawRoundRect(
      AMBER, corner(sq) + Offset(inset, inset), Size(cell - 2 * inset, cell - 2 * inset),
      CornerRadius(0.14f * cell), style = Stroke(cell * 0.07f)
    )
  }

  if (coords) drawCoords(cell, flipped, light, dark, measurer, coordStyle)
  for (sq in 0..63) {
    val piece = GamePieces.of(board[sq], draughts) ?: continue
    val inset = 0.02f * cell
    drawDressed(
      dress, piece.first, piece.second, corner(sq) + Offset(inset, inset), cell * 0.96f,
      alpha = if (marks.taken.contains(sq)) 0.42f else 1f
    )
  }

  // Where the piece wandered from.
  // Hidden while the player is still choosing (a selected square already shows it) and on single
  // steps (nothing to trace).
  marks.lastPath?.let { p ->
    if (p.size > 2 && marks.selected == null) drawQuietPath(p.map(::center), cell)
  }
  marks.path?.let { p -> if (p.size > 1) drawCapturePath(p.map(::center), cell) }

  for (sq in marks.taken) {
    drawTaken(corner(sq) + Offset(0.82f * cell, 0.18f * cell), cell)
  }

  // Hints: filled discs and hollow rings.
  for (sq in marks.dots) drawCircle(HINT, 0.16f * cell, center(sq))
  for (sq in marks.rings) drawCircle(HINT, 0.44f * cell, center(sq), style = Stroke(0.09f * cell))
}

/** File letters along the bottom edge, rank numbers along the left, each in the colour of the
 *  opposite square so it stays readable. */
private fun DrawScope.drawCoords(
  cell: Float, flipped: Boolean, light: Color, dark: Color, measurer: TextMeasurer, style: TextStyle
) {
  val sized = style.copy(fontSize = (0.21f * cell / density / fontScale).sp)
  for (col in 0 until 8) {
    val sq = squareAt(col, 7, flipped)
    val file = sq % 8
    val ink = if ((sq / 8 + file) % 2 == 0) light else dark
    val text = measurer.measure("abcdefgh"[file].toString(), sized.copy(color = ink))
    drawText(
      text,
      topLeft = Offset(
        (col + 1) * cell - text.size.width - 0.07f * cell,
        8f * cell - text.size.height - 0.02f * cell
      )
    )
  }
  for (row in 0 until 8) {
    val sq = squareAt(0, row, flipped)
    val ink = if ((sq % 8 + sq / 8) % 2 == 0) light else dark
    drawText(
      measurer.measure((sq / 8 + 1).toString(), sized.copy(color = ink)),
      topLeft = Offset(0.06f * cell, row * cell + cell * 0.02f)
    )
  }
}

/** Quiet dashed trail through [points], with small dots on the squares in between. */
private fun DrawScope.drawQuietPath(points: List<Offset>, cell: Float) {
  val p = Path().apply {
    moveTo(points[0].x, points[0].y)
    points.drop(1).forEach { lineTo(it.x, it.y) }
  }
  drawPath(
    p, AMBER.copy(alpha = 0.55f),
    style = Stroke(cell * 0.04f, cap = StrokeCap.Round, join = StrokeJoin.Round,
      pathEffect = PathEffect.dashPathEffect(floatArrayOf(cell * 0.02f, cell * 0.12f))),
  )
  points.drop(1).dropLast(1).forEach { drawCircle(AMBER.copy(alpha = 0.6f), cell * 0.07f, it) }
}

private fun DrawScope.drawCapturePath(points: List<Offset>, cell: Float) {
  val p = Path().apply {
    moveTo(points[0].x, points[0].y)
    points.drop(1).forEach { lineTo(it.x, it.y) }
  }
  drawPath(p, Color.White.copy(alpha = .9f),
    style = Stroke(cell * 0.13f, cap = StrokeCap.Round, join = StrokeJoin.Round))
  drawPath(
    p, AMBER,
    style = Stroke(cell * 0.07f, cap = StrokeCap.Round, join = StrokeJoin.Round,
      pathEffect = PathEffect.dashPathEffect(floatArrayOf(cell * 0.02f, cell * 0.16f)))
  )
  for (sq in points.drop(1)) {
    drawCircle(AMBER, cell * 0.17f, sq)
    drawCircle(Color.White, cell * 0.17f, sq, style = Stroke(cell * 0.05f))
  }
}

/** Draws one frame of the move [m] at [ms] milliseconds: the lit squares, the check glow, the
 *  pieces that stay put, the taken pieces fading out and the movers gliding along their squares. */
private fun DrawScope.drawMotion(
  m: MoveMotion, ms: Float, cell: Float,
  corner: (Int) -> Offset, center: (Int) -> Offset, dress: BoardDress = BoardDress(),
) {
  val lit = m.light(ms)
  if (lit > 0f) for (sq in m.lit) drawRect(LAST.copy(alpha = LAST.alpha * lit), corner(sq), Size(cell, cell))
  m.check?.let { sq ->
    val g = m.checkGlow(ms)
    if (g > 0f) drawRect(
      Brush.radialGradient(
        listOf(Color(0xFFFF4D4D).copy(alpha = .95f * g), RED.copy(alpha = .55f * g), RED.copy(alpha = 0f)),
        center(sq), cell / 2f
      ), corner(sq), Size(cell, cell)
    )
  }

  // Pieces that stay where they are.
  for (sq in 0..63) if (m.still[sq] != '.') drawMotionPiece(m, cell, dress, m.still[sq], center(sq))

  if (m.path != null && m.path.size > 1 && ms < m.landed) drawCapturePath(m.path.map(center), cell)

  // Taken pieces fade out.
  for (t in m.taken) {
    val (alpha, scale) = when {
      m.reduced -> Pair(1f - MoveMotion.part(ms, 0, 120), 1f) // cross-fade under reduce-motion
      t.markAt >= 0 -> {
        val shrink = MoveMotion.GONE_EASE.transform(MoveMotion.part(ms, t.goneAt, t.goneDur))
        val before = ms < t.markAt
        Pair(if (before) 1f else (1f - shrink) * 0.45f, 1f - shrink * 0.15f) // marked: dim, shrink, and leave a ghost
      }
      else -> MoveMotion.part(ms, t.goneAt, t.goneDur).let { Pair(1f - it, 1f - it * 0.15f) }
    }
    if (alpha > 0f) drawMotionPiece(m, cell, dress, t.piece, center(t.square), scale, alpha)
    if (!m.reduced && t.markAt >= 0 && ms >= t.markAt && alpha > 0f) {
      // The capture cross springs in over the taken piece.
      val settle = MoveMotion.spring(ms - t.markAt, 0.5f, 1400f).coerceAtLeast(0f)
      drawTaken(corner(t.square) + Offset(0.82f * cell, 0.18f * cell), cell, settle * (alpha / 0.45f).coerceAtMost(1f))
    }
  }

  // The movers — each glides along its squares; a hop lifts it (with a shadow and slight growth).
  for (g in m.glides) {
    if (m.reduced) {
      val p = MoveMotion.part(ms, 0, 120)
      drawMotionPiece(m, cell, dress, g.piece, center(g.from), alpha = 1f - p)
      val after = g.becomes ?: m.after[g.to].takeIf { it != '.' } ?: g.piece
      drawMotionPiece(m, cell, dress, after, center(g.to), alpha = p)
      continue
    }
    val (li, lt) = m.legOf(g, ms)
    val pos = when {
      li < 0 -> center(g.from)
      li >= g.durs.size -> center(g.to)
      else -> lerp(center(g.squares[li]), center(g.squares[li + 1]), lt)
    }
    val lift = if (li in g.durs.indices && lt < 1f) MoveMotion.bump(lt) else 0f
    val swell = 1f + (if (g.hop) 0.10f else 0.06f) * lift
    val rise = if (g.hop) 0.25f * cell * lift else 0f // the arc: a jumping piece climbs off the board
    if (g.hop && rise > 0f) drawOval(
      Color(0x2E140C28).copy(alpha = 0.18f * (1f - lift * 0.5f)),
      pos - Offset(cell * 0.38f, -cell * 0.02f), Size(cell * 0.76f, cell * 0.42f) // shadow under the lifted piece
    )
    val on = pos - Offset(0f, rise)
    val crownLeg = g.crownLeg
    if (crownLeg != null && ms >= g.crownAt) {
      // Crowning animation for the first 260 ms, then the crowned piece.
      val local = ms - g.crownAt
      if (local < 260) {
        val size = cell * 0.96f * swell
        val white = g.piece.lowercaseChar() == 'w'
        with(GamePieces) { drawCrowning(white, on - Offset(size / 2f, size / 2f), size, local) }
      } else drawMotionPiece(m, cell, dress, g.piece.uppercaseChar(), on, swell)
    } else if (g.becomes != null && ms >= g.becomesAt) {
      val s = MoveMotion.part(ms, g.becomesAt, 220)
      drawMotionPiece(m, cell, dress, g.piece, on, 1f - s * 0.2f, 1f - s) // old piece fades out as the promoted one springs in
      drawMotionPiece(m, cell, dress, g.becomes, on, 0.8f + 0.2f * MoveMotion.spring(ms - g.becomesAt, 0.55f, 600f), s * 1.6f)
    } else drawMotionPiece(m, cell, dress, g.piece, on, swell)
  }
}

/** Draw one animated piece at [cell] size, scaled about its centre. */
private fun DrawScope.drawMotionPiece(
  m: MoveMotion, cell: Float, dress: BoardDress, c: Char, at: Offset, scale: Float = 1f, alpha: Float = 1f,
) {
  val piece = GamePieces.of(c, m.draughts) ?: return
  val size = cell * 0.96f * scale
  drawDressed(dress, piece.first, piece.second, at - Offset(size / 2f, size / 2f), size, alpha.coerceIn(0f, 1f))
}

/** Red disc with a white cross, centred on [at], marking a taken piece. */
private fun DrawScope.drawTaken(at: Offset, cell: Float, scale: Float = 1f) {
  if (scale <= 0f) return
  val r = cell * 0.15f * scale
  drawCircle(RED, r, at)
  val e = r * 0.45f
  val w = cell * 0.04f * scale.coerceAtMost(1f)
  drawLine(Color.White, at + Offset(-e, -e), at + Offset(e, e), w, StrokeCap.Round)
  drawLine(Color.White, at + Offset(e, -e), at + Offset(-e, e), w, StrokeCap.Round)
}

private fun lerp(a: Offset, b: Offset, t: Float) = Offset(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)

/** Wooden tray around the board: a gradient from the dress's frame colour, an optional shadow and
 *  a thin highlight line along the top edge. */
@Composable
fun Modifier.boardFrame(frame: Dp, shadow: Boolean = true): Modifier {
  val light = Color(LocalBoardDress.current.board.frame)
  val outer = RoundedCornerShape(6.dp + frame)
  if (frame <= 0.dp) return clip(RoundedCornerShape(6.dp)) // classic: no tray, just the corners
  val wood = Brush.linearGradient(
    listOf(lerp(light, Color.White, 0.2f), light, lerp(light, Color.Black, 0.3f)),
    start = Offset.Zero, end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
  )
  return then(if (shadow) Modifier.shadow(6.dp + frame, outer) else Modifier)
    .clip(outer)
    .background(wood)
    .drawBehind {
      val lip = Color.White.copy(alpha = 0.18f)
      drawLine(
        lip, Offset(size.height * 0.1f, 1f), Offset(size.width - size.height * 0.1f, 1f),
        1.5.dp.toPx()
      )
    }
    .padding(frame)
}

/** A board in its own frame. */
@Composable
fun FramedBoard(
  position: CharArray, draughts: Boolean, modifier: Modifier,
  frame: Dp = 4.dp, shadow: Boolean = false, marks: BoardMarks = BoardMarks(),
  dress: BoardDress = LocalBoardDress.current,
  description: String = ""
) {
  // Provide the dress so the frame and the board both draw from it.
  CompositionLocalProvider(LocalBoardDress provides dress) {
    Box(modifier.boardFrame(frame, shadow), contentAlignment = Alignment.TopStart) {
      GameBoard(
        board = position, draughts = draughts, marks = marks, description = description,
        coords = false, radius = if (frame > 0.dp) 4.dp else 6.dp
      )
    }
  }
}

// -- converters: square lists / FEN -> the 64-cell board above ---------------------------

fun draughtsBoard(white: String, black: String, whiteKings: String = "", blackKings: String = ""): CharArray {
  val cs = CharArray(64) { '.' }
  fun put(s: String, c: Char) {
    for (sq in s.split(*charArrayOf()).filter { it.isNotBlank() })
      cs[(sq[1] - '1') * 8 + (sq[0] - 'a')] = c
  }
  put(white, 'w'); put(black, 'b'); put(whiteKings, 'W'); put(blackKings, 'B')
  return cs
}

fun fenBoard(fen: String): CharArray {
  val cs = CharArray(64) { '.' }
  fen.split(*charArrayOf()).forEachIndexed { rank, row ->
    var f = 0
    for (ch in row) if (ch.isDigit()) f += ch.digitToInt() else { cs[(7 - rank) * 8 + f] = ch; f++ }
  }
  return cs
}

/** Unflipped: 0 = a1 bottom-left, 63 = h8 top-right. Inverse of [cellOf]. */
fun squareAt(col: Int, row: Int, flipped: Boolean): Int =
  if (flipped) row * 8 + (7 - col) else (7 - row) * 8 + col
