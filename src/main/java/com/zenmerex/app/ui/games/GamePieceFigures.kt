package com.zenmerex.app.ui.games

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser

/**
 * Vector figures for the chess and draughts boards, drawn in a 0–100 design
 * space and scaled to the square they stand on.
 */
internal object GamePieces {

    private val INK = Color(0xFF2B2540)
    private val GOLD = Color(0xFFF2B33D)

    // One palette per side: body fill, outline, inner detail stroke, the
    // disc's side face, and the knight's eye.
    private class Tone(
        val fill: Color,
        val stroke: Color,
        val detail: Color,
        val side: Color,
        val eye: Color,
    )

    private val WHITE = Tone(
        fill = Color.White,
        stroke = INK,
        detail = INK,
        side = Color(0xFFD8D2EA),
        eye = INK,
    )

    private val BLACK = Tone(
        fill = Color(0xFF3D3556),
        stroke = Color(0xFF1A1528),
        detail = Color.White.copy(alpha = 0.62f),
        side = Color(0xFF221D33),
        eye = Color.White,
    )

    private enum class Role { Body, Detail, Eye, Side, Crown }

    private class Part(val role: Role, val path: Path)

    /** One SVG `d` string to a Compose [Path]. */
    private fun svg(d: String): Path = PathParser().parsePathString(d).toPath()

    // Primitive shapes the silhouettes below are built from.
    private fun rect(x: Float, y: Float, w: Float, h: Float, r: Float): Path =
        Path().apply { addRoundRect(RoundRect(Rect(x, y, x + w, y + h), CornerRadius(r))) }

    private fun circle(cx: Float, cy: Float, r: Float): Path =
        Path().apply { addOval(Rect(cx - r, cy - r, cx + r, cy + r)) }

    private fun ellipse(cx: Float, cy: Float, rx: Float, ry: Float): Path =
        Path().apply { addOval(Rect(cx - rx, cy - ry, cx + rx, cy + ry)) }

    private fun base(): Part = Part(Role.Body, rect(23f, 78f, 54f, 11f, 5.5f))
    private fun foot(): List<Part> = listOf(
        Part(Role.Body, svg("M34 79 L37 67 L63 67 L66 79 Z")),
        Part(Role.Body, rect(31f, 61f, 38f, 8f, 4f)),
    )

    /**
     * The parts of each figure, back to front, keyed by letter: the chess
     * pieces P, R, B, N, Q and K, then the draughts man M and king D.
     */
    private val SHAPES: Map<Char, List<Part>> by lazy { buildMap {
        "PRBNQK".forEach { kind ->
            put(kind, when (kind) {
                'P' -> listOf(
                    base(),
                    Part(Role.Body, svg("M39 79 C39 67 43 60 45 55 L55 55 C57 60 61 67 61 79 Z")),
                    Part(Role.Body, rect(37f, 49f, 26f, 8f, 4f)),
                    Part(Role.Body, circle(50f, 35f, 13f)),
                )
                'R' -> listOf(
                    base(),
                    Part(Role.Body, svg("M34 79 L37 51 L63 51 L66 79 Z")),
                    Part(Role.Body, rect(31f, 45f, 38f, 8f, 3f)),
                    Part(Role.Body, svg("M31 20 h8.5 v7 h7 v-7 h7 v7 h7 v-7 h8.5 v25 h-38 z")),
                    Part(Role.Detail, svg("M40 60 H60")),
                )
                'B' -> listOf(
                    base(),
                    Part(Role.Body, svg("M38 79 C39 71 43 67 44 63 L56 63 C57 67 61 71 62 79 Z")),
                    Part(Role.Body, rect(35f, 57f, 30f, 8f, 4f)),
                    Part(Role.Body, svg("M50 20 C38 30 33 42 38 51 C41 56 45 58 50 58 C55 58 59 56 62 51 C67 42 62 30 50 20 Z")),
                    Part(Role.Body, circle(50f, 15f, 5f)),
                    Part(Role.Detail, svg("M56 31 L46 44")),
                )
                'N' -> listOf(
                    base(),
                    Part(Role.Body, svg("M31 79 C31 68 37 61 44 56 C38 56 32 58 27 61 C22 59 19 54 21 50 C27 41 35 31 41 25 L41 14 L50 21 C65 21 74 35 73 53 C72 65 68 72 69 79 Z")),
                    Part(Role.Detail, svg("M58 27 C65 34 67 46 64 60")),
                    Part(Role.Eye, circle(42f, 35f, 3.4f)),
                )
                'Q' -> buildList {
                    add(base()); addAll(foot())
                    add(Part(Role.Body, svg("M34 63 L22 37 L32 50 L36 29 L44 47 L50 24 L56 47 L64 29 L68 50 L78 37 L66 63 Z")))
                    // The five balls atop the crown's points.
                    listOf(22f to 35f, 36f to 27f, 50f to 21f, 64f to 27f, 78f to 35f)
                        .forEach { (cx, cy) -> add(Part(Role.Body, circle(cx, cy, 4.6f))) }
                }
                else -> buildList { // 'K'
                    add(base()); addAll(foot())
                    add(Part(Role.Body, svg("M34 63 C23 53 25 37 38 37 C44 37 48 41 50 45 C52 41 56 37 62 37 C75 37 77 53 66 63 Z")))
                    // The cross.
                    add(Part(Role.Body, svg("M47 10 h6 v7 h7 v6 h-7 v13 h-6 v-13 h-7 v-6 h7 z")))
                }
            })
        }
        // Draughts: a disc seen as a flat cylinder, its side face below the top
        // face; the man carries an inner ring, the king a gold crown.
        put('M', listOf(
            Part(Role.Side, ellipse(50f, 58f, 39f, 31f)),
            Part(Role.Body, ellipse(50f, 48f, 39f, 31f)),
            Part(Role.Detail, ellipse(50f, 48f, 25f, 19f)),
        ))
        // The king has no inner ring; drawCrowning borrows the man's ring to fade it out.
        put('D', listOf(
            Part(Role.Side, ellipse(50f, 58f, 39f, 31f)),
            Part(Role.Body, ellipse(50f, 48f, 39f, 31f)),
            Part(Role.Crown, svg("M35 58 L31 37 L42 46 L50 32 L58 46 L69 37 L65 58 Z")),
        ))
    } }

    private val SHADOW = Color(0x29_140C28)        // oval at (20, 85.5), 60 × 9
    private val DISC_SHADOW = Color(0x2E_140C28)   // oval at (10, 48), 80 × 48

    /**
     * Draws the figure [type]: a shadow, then its parts back to front, in a 0–100
     * design space scaled to [size] px at [topLeft]. [alpha] applies to the whole
     * piece. An unknown [type] draws nothing.
     */
    fun DrawScope.drawPiece(
        type: Char,
        white: Boolean,
        topLeft: Offset,
        size: Float,
        alpha: Float = 1f,
    ) {
        // Unknown characters, including non-letters passed through by of(), leave here before any
        // drawing or transform.
        val parts = SHAPES[type] ?: return
        val tone = if (white) WHITE else BLACK
        // A design point (x, y) lands at topLeft + (x, y) × size / 100. With size 80 and topLeft
        // (10, 10), the centre (50, 50) lands at (50, 50).
        withTransform({ translate(topLeft.x, topLeft.y) }) {
            val scale = size / 100f
            withTransform({ scale(scale, scale, pivot = Offset.Zero) }) {
                // Draughts discs cast a wider shadow than the chess bases.
                if (type == 'D' || type == 'M') {
                    // Multiplying keeps the shadow colour's own alpha as a ceiling. At alpha 0.5
                    // the shadow is half as strong, so it fades along with the piece.
                    drawOval(DISC_SHADOW.copy(alpha = DISC_SHADOW.alpha * alpha),
                        topLeft = Offset(10f, 48f), size = Size(80f, 48f))
                } else {
                    drawOval(SHADOW.copy(alpha = SHADOW.alpha * alpha),
                        topLeft = Offset(20f, 85.5f), size = Size(60f, 9f))
                }
                // Stroke widths are in design units, so they scale with the piece. At size 50 px
                // this outline is 2.3 px wide.
                val stroke34 = Stroke(width = 4.6f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                // Parts draw in list order, so each later part's fill and outline cover whatever
                // earlier parts it overlaps.
                parts.forEach { p ->
                    when (p.role) {
                        Role.Body -> {
                            // Fill comes first so the outline sits on top of the fill's edge.
                            drawPath(p.path, tone.fill, alpha)
                            drawPath(p.path, tone.stroke, alpha, style = stroke34)
                        }
                        Role.Side -> {
                            drawPath(p.path, tone.side, alpha)
                            drawPath(p.path, tone.stroke, alpha, style = stroke34)
                        }
                        Role.Detail -> drawPath(p.path, tone.detail, alpha, style = Stroke(
                            width = 3.6f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                        Role.Eye -> drawPath(p.path, tone.eye, alpha)
                        Role.Crown -> {
                            drawPath(p.path, GOLD, alpha)
                            // The crown is gold with an ink outline on both sides; the side
                            // palette is not used.
                            drawPath(p.path, INK, alpha, style = Stroke(width = 3.4f, join = StrokeJoin.Round))
                        }
                    }
                }
            }
        }
    }

    /**
     * A man being crowned, [ms] into the animation: the draughts king's disc, its
     * crown scaled in by a spring, the man's inner ring fading out over the first
     * 120 ms, and a gold ring widening and fading over 360 ms. [alpha] applies to
     * the whole piece.
     */
    fun DrawScope.drawCrowning(
        white: Boolean,
        topLeft: Offset,
        size: Float,
        ms: Float,
        alpha: Float = 1f,
    ) {
        // Both entries are always put in SHAPES, so these returns are never taken.
        val disc = SHAPES['D'] ?: return
        val man = SHAPES['M'] ?: return
        val tone = if (white) WHITE else BLACK
        val shown = MoveMotion.spring(ms, 0.55f, 600f)
        // ms = 60 gives 0.5. From 120 ms on, the ring is gone.
        val dome = (1f - ms / 120f).coerceIn(0f, 1f)   // fade of the man's inner ring
        // ms = 180 gives 0.5: the ring's radius is 30 + 34 × 0.5 = 47 and its opacity is 0.45 ×
        // alpha.
        val faces = (ms / 360f).coerceIn(0f, 1f)        // progress of the gold ring
        withTransform({ translate(topLeft.x, topLeft.y) }) {
            val unit = size / 100f
            withTransform({ scale(unit, unit, pivot = Offset.Zero) }) {
                drawOval(DISC_SHADOW.copy(alpha = DISC_SHADOW.alpha * alpha),
                    topLeft = Offset(10f, 48f), size = Size(80f, 48f))
                val stroke34 = Stroke(width = 4.6f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                disc.forEach { p ->
                    when (p.role) {
                        Role.Body -> {
                            drawPath(p.path, tone.fill, alpha)
                            drawPath(p.path, tone.stroke, alpha, style = stroke34)
                        }
                        Role.Side -> {
                            drawPath(p.path, tone.side, alpha)
                            drawPath(p.path, tone.stroke, alpha, style = stroke34)
                        }
                        // The crown is skipped until the spring value is positive. The pivot (50,
                        // 45) is the centre of the crown's bounds, x 31–69 and y 32–58, so the
                        // crown grows in place.
                        Role.Crown -> if (shown > 0f) {
                            withTransform({ scale(shown, shown, pivot = Offset(50f, 45f)) }) {
                                drawPath(p.path, GOLD, alpha)
                                drawPath(p.path, INK, alpha,
                                    style = Stroke(width = 3.4f, join = StrokeJoin.Round))
                            }
                        }
                        else -> {}
                    }
                }
                if (dome > 0f) {
                    // The man's ring is drawn over the king's disc, so it shows on top of the top
                    // face while it fades.
                    man.filter { it.role == Role.Detail }.forEach { p ->
                        drawPath(p.path, tone.detail, alpha * dome, style = Stroke(
                            width = 3.6f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                    }
                }
                // From 360 ms on, faces is 1 and the ring is no longer drawn. At its widest the
                // radius is 64, which reaches past the 0–100 square.
                if (faces < 1f) {
                    drawCircle(GOLD, radius = 30f + 34f * faces,
                        center = Offset(50f, 48f), alpha = (1f - faces) * alpha * 0.9f,
                        style = Stroke(width = 3f))
                }
            }
        }
    }

    /**
     * The figure and side for a board character, or null for an empty square
     * (`.`). In [draughts] an upper-case letter is a king and `w`/`W` is white;
     * in chess the letter names the piece and upper case is white.
     */
    fun of(c: Char, draughts: Boolean): Pair<Char, Boolean>? = when {
        c == '.' -> null
        // Case picks man or king; only `w` or `W` is white, and every other letter is black. For
        // example, 'B' gives ('D', false) and 'w' gives ('M', true).
        draughts -> (if (c.isUpperCase()) 'D' else 'M') to (c.lowercaseChar() == 'w')
        else -> c.uppercaseChar() to c.isUpperCase()
    }
}
