/*
 * Paints four kinds of card face (a value card, a side-rule sign card, a card back and a playing
 * card) as vector shapes on a 100×140 design grid, plus a few helpers for the table surface.
 * TableCard sizes a Canvas and calls drawCard, which scales the grid to the canvas width and
 * dispatches on the CardFace subtype. The value, sign and playing-card painters start with
 * cardBody; the back paints its own body, and every painter ends with gloss so the sheen lies over
 * everything else. Text goes through word, which undoes the grid scale so glyphs are laid out at
 * device pixels. The felt helpers squash a radial gradient into an ellipse inside a given rect.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

import com.zenmerex.app.core.games.tables.TableCards

// Card art: every face is drawn as vector paths on a single 100×140
// design grid and scaled to the card size.

// ── Layout ───────────────────────────────────────────────────────────
// Shared design box for every card: 100×140 (5:7) so every face
// scales uniformly to any card size.

private const val CW = 100f

private const val CH = 140f

/**
 * The outline is inset one unit on every side, so half of the 1.0 or 1.6 edge stroke stays inside
 * the canvas. The 9-unit corner is the 0.09-of-width radius that TableCard's shadow, dim overlay
 * and cardClip reuse.
 */
private val CARD = RoundRect(1f, 1f, CW - 1f, CH - 1f, CornerRadius(9f))

// Pip positions for counts 2–10, in design-grid units.
private val PIPS: Map<Int, List<Pair<Float, Float>>> = mapOf(
    2 to listOf(50f to 33f, 50f to 107f),
    3 to listOf(50f to 33f, 50f to 70f, 50f to 107f),
    4 to listOf(37f to 33f, 63f to 33f, 37f to 107f, 63f to 107f),
    5 to listOf(37f to 33f, 63f to 33f, 50f to 70f, 37f to 107f, 63f to 107f),
    6 to listOf(37f to 33f, 63f to 33f, 37f to 70f, 63f to 70f, 37f to 107f, 63f to 107f),
    7 to listOf(37f to 33f, 63f to 33f, 50f to 51f, 37f to 70f, 63f to 70f, 37f to 107f, 63f to 107f),
    8 to listOf(
        37f to 33f, 63f to 33f, 50f to 51f, 37f to 70f, 63f to 70f,
        50f to 89f, 37f to 107f, 63f to 107f,
    ),
    9 to listOf(
        37f to 31f, 63f to 31f, 37f to 56f, 63f to 56f, 50f to 70f,
        37f to 84f, 63f to 84f, 37f to 109f, 63f to 109f,
    ),
    10 to listOf(
        37f to 31f, 63f to 31f, 50f to 44f, 37f to 57f, 63f to 57f,
        37f to 83f, 63f to 83f, 50f to 96f, 37f to 109f, 63f to 109f,
    ),
)

// "−2" in the side-rule card word.
fun sideWords(card: String): String = card.replace('-', '\u2212')

// ── Composable wrapper ───────────────────────────────────────────────

/**
 * One card with a soft shadow, an optional [dim] overlay and an optional
 * [lifted] state (stronger shadow). Use [width] for actual size; the
 * height is width × 1.4.
 */
@Composable
fun TableCard(
    face: CardFace,
    width: Dp,
    modifier: Modifier = Modifier,
    dim: Boolean = false,
    lifted: Boolean = false,
) {
    // Remembered across recompositions and passed down to every word call made while the face is
    // painted.
    val m = rememberTextMeasurer()
    // Keeps the 100:140 grid ratio, so a scale taken from the width alone also fits the height.
    // For example, 60.dp becomes 84.dp.
    val h = width * (14f / 10f)
    // Shadow elevation grows with card size: a 60.dp card gets 9.6.dp when lifted and 4.2.dp
    // otherwise. With clip = false the shadow shape does not clip the canvas.
    Box(
        modifier = modifier
            .size(width, h)
            .shadow(
                elevation = width * if (lifted) 0.16f else 0.07f,
                shape = RoundedCornerShape(width * 0.09f),
                clip = false,
            ),
    ) {
        Canvas(modifier = Modifier.size(width, h)) {
            drawCard(face, m)
            // Drawn after the face and outside drawCard's scaling, so sizes here are in pixels.
            // The overlay covers the full canvas rather than the one-unit-inset CARD outline.
            if (dim) {
                drawRoundRect(
                    color = Color.Black.copy(alpha = 0.5f),
                    cornerRadius = CornerRadius(size.width * 0.09f),
                )
            }
        }
    }
}

// ── Master painter ───────────────────────────────────────────────────

/** Paints [face] into the current context, scaled to the canvas size. */
fun DrawScope.drawCard(face: CardFace, measurer: TextMeasurer) {
    // The grid-to-pixel factor comes from the width only, which relies on the canvas being 5:7 as
    // TableCard makes it. A 70px-wide canvas gives k = 0.7, so grid x = 50 lands at 35px.
    val k = size.width / CW
    withTransform({ scale(k, k, Offset.Zero) }) {
        // k is passed on to painters that draw text, so word can undo this scale. The back has no
        // text and gets only its deck art.
        when (face) {
            is CardFace.Main -> drawMain(face.v, measurer, k)
            is CardFace.Side -> drawSide(face, measurer, k)
            is CardFace.Back -> drawBack(face.deck)
            is CardFace.Play -> drawPlay(face, measurer, k)
        }
    }
}

/**
 * Fills CARD with a diagonal gradient from face to face2 and strokes its edge. A non-null gold
 * thickens the edge and adds an inner frame 5 units from the canvas edge, which is 4 units inside
 * CARD.
 */
private fun DrawScope.cardBody(d: DeckArt) {
    val r = CARD
    drawPath(
        Path().apply { addRoundRect(r) },
        Brush.linearGradient(
            colors = listOf(d.face, d.face2),
            start = Offset(0f, 0f),
            end = Offset(CW, CH),
        ),
    )
    val edgeW = if (d.gold != null) 1.6f else 1.0f
    drawPath(
        Path().apply { addRoundRect(r) },
        color = d.edge,
        style = Stroke(width = edgeW),
    )
    if (d.gold != null) {
        drawRoundRect(
            color = d.edge.copy(alpha = 0.7f),
            topLeft = Offset(5f, 5f),
            size = Size(CW - 10f, CH - 10f),
            cornerRadius = CornerRadius(6f),
            style = Stroke(width = 0.9f),
        )
    }
}

/**
 * Lays a diagonal white band over the whole card. a, b and c are fractions along the
 * (0,0)→(100,140) diagonal: alpha rises from 0 at a to peak at b and falls back to 0 at c. The
 * default peak depends on gold, giving 0.22 for gold decks and 0.55 otherwise.
 */
private fun DrawScope.gloss(
    gold: Boolean,
    a: Float = 0.18f,
    b: Float = 0.34f,
    c: Float = 0.46f,
    peak: Float = if (gold) 0.22f else 0.55f,
) {
    drawPath(
        Path().apply { addRoundRect(CARD) },
        Brush.linearGradient(
            colorStops = arrayOf(
                a to Color.White.copy(alpha = 0f),
                b to Color.White.copy(alpha = peak),
                c to Color.White.copy(alpha = 0f),
            ),
            start = Offset(0f, 0f),
            end = Offset(CW, CH),
        ),
    )
}

// One word in the card's 100×140 grid, centred on `cx` with its first
// baseline at `baseline`; measured at the scaled size so it stays sharp.
private fun DrawScope.word(
    m: TextMeasurer,
    text: String,
    cx: Float,
    baseline: Float,
    px: Float,
    color: Color,
    k: Float,
    track: Float = 0f,
) {
    // px is in grid units. Multiplying by k gives pixels, and dividing by density and fontScale
    // turns that into sp that renders at exactly that pixel size. With px 20, k 0.7, density 2 and
    // fontScale 1, this gives 7sp, which is 14px. Tracking is converted to em relative to px, so
    // -1.4 at px 17 is about -0.082em.
    val style = TextStyle(
        color = color,
        fontSize = (px * k / fontScale / density).sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = if (track == 0f) TextUnit.Unspecified else (track / px).em,
    )
    val layout = m.measure(text, style)
    // Scaling by 1/k cancels drawCard's scale so the pixel-measured layout is drawn 1:1, which is
    // why the positions are multiplied by k. The layout is centred on cx, and its first baseline
    // is placed at baseline·k.
    withTransform({ scale(1f / k, 1f / k, Offset.Zero) }) {
        drawText(
            layout,
            topLeft = Offset(cx * k - layout.size.width / 2f, baseline * k - layout.firstBaseline),
        )
    }
}

// Corner marks: drawn once, then again rotated 180° about the card centre.
private fun DrawScope.corners(draw: DrawScope.() -> Unit) {
    // The block runs twice. The second pass is rotated 180° about the card centre, so a mark at
    // (14,25) also appears upside down at (86,115).
    draw()
    withTransform(
        {
            rotate(180f, pivot = Offset(CW / 2f, CH / 2f))
        },
        draw,
    )
}

// ── A portrait card: value only ──────────────────────────────────────

private fun DrawScope.drawMain(v: Int, m: TextMeasurer, k: Float) {
    // Value cards always use the Classic deck art; the face carries only the number.
    val d = DeckArt.Classic
    cardBody(d)
    val ink = d.ink
    // Values of 10 or more get a smaller size and negative tracking so two digits fit both in the
    // corner and in the centre.
    val two = v >= 10
    corners {
        word(m, v.toString(), 14f, 25f, if (two) 17f else 20f, ink, k, if (two) -1.4f else 0f)
    }
    val cx = CW / 2f
    val cy = CH / 2f
    drawCircle(ink.copy(alpha = 0.14f), 31f, Offset(cx, cy), style = Stroke(width = 2f))
    drawCircle(ink.copy(alpha = 0.07f), 36f, Offset(cx, cy), style = Stroke(width = 1f))
    val big = if (two) 58f else 66f
    // The baseline sits 0.36 of the font size below the centre so the numeral's body straddles y =
    // 70. For v = 7, big is 66 and the baseline is 70 + 23.76 = 93.76.
    word(m, v.toString(), cx, cy + big * 0.36f, big, ink, k, if (two) -4f else 0f)
    gloss(false)
}

// ── The side-rule card: a bold ± sign ────────────────────────────────

private fun DrawScope.drawSide(face: CardFace.Side, m: TextMeasurer, k: Float) {
    val d = face.deck
    cardBody(d)
    // face.card must be non-empty. Its first character chooses the sign, and its last character is
    // reused in the seal text.
    val first = face.card[0]
    val tail = face.card.last()
    // A '±' card takes face.sign, which may be null. A null sign leaves the seal split between
    // plus and minus.
    val mark: Char? = when (first) {
        '-' -> '-'
        '\u00B1' -> face.sign
        else -> '+'
    }
    // Swaps ASCII hyphens for the U+2212 minus sign, which is used for the corners and, except on
    // a resolved '±' card, for the seal.
    val corner = sideWords(face.card)
    // Gold decks take the first colour of each pair and classic decks the second. A '±' card uses
    // the deck's gold, or SideInk.Both without it.
    val rank = when (first) {
        '-' -> if (d.gold != null) SideInk.Minus.first else SideInk.Minus.second
        '\u00B1' -> d.gold ?: SideInk.Both
        else -> if (d.gold != null) SideInk.Plus.first else SideInk.Plus.second
    }
    corners { word(m, corner, 15f, 24f, 16f, rank, k) }

    // The seal is filled in the colours of the resolved sign.
    val sealRect = RoundRect(13f, 44f, 87f, 96f, CornerRadius(26f))
    // A mark other than '+' or '-', including null, takes the else branch. That branch is a
    // diagonal gradient with the plus colours up to 0.495 and the minus colours from 0.505, so the
    // halves meet almost as a hard edge.
    val fill = when (mark) {
        '+' -> Brush.verticalGradient(listOf(SideInk.Plus.first, SideInk.Plus.second), 44f, 96f)
        '-' -> Brush.verticalGradient(listOf(SideInk.Minus.first, SideInk.Minus.second), 44f, 96f)
        else -> Brush.linearGradient(
            colorStops = arrayOf(
                0.00f to SideInk.Plus.first,
                0.495f to SideInk.Plus.second,
                0.505f to SideInk.Minus.first,
                1.00f to SideInk.Minus.second,
            ),
            start = Offset(13f, 44f),
            end = Offset(87f, 96f),
        )
    }
    drawPath(Path().apply { addRoundRect(sealRect) }, fill)
    // The seal outline copies cardBody's edge rule: gold decks use gold at 1.6 width, and the rest
    // use a faint black at 1.0.
    val outline = d.gold ?: Color.Black.copy(alpha = 0.10f)
    val outW = if (d.gold != null) 1.6f else 1.0f
    drawPath(Path().apply { addRoundRect(sealRect) }, outline, style = Stroke(width = outW))
    // Inset top highlight.
    drawRoundRect(
        color = Color.White.copy(alpha = 0.18f),
        topLeft = Offset(17f, 47f),
        size = Size(66f, 20f),
        cornerRadius = CornerRadius(10f),
    )

    // "±2" shows whichever sign the side resolved to; other cards show their word.
    val seal = if (first == '\u00B1' && mark != null) (if (mark == '-') "\u2212" else "+") + tail else corner
    word(m, seal, 50f, 81f, 32f, Color.White, k, -0.5f)
    gloss(d.gold != null)
}

// ── The card back ────────────────────────────────────────────────────

private fun DrawScope.drawBack(d: DeckArt) {
    // A non-null gold selects the framed, rayed back; otherwise the classic woven back is drawn.
    if (d.gold != null) {
        // Gold deck: edge frame + rays + house emblem.
        drawPath(
            Path().apply { addRoundRect(CARD) },
            Brush.linearGradient(
                colors = listOf(d.back, d.back2),
                start = Offset.Zero,
                end = Offset(CW, CH),
            ),
        )
        drawPath(
            Path().apply { addRoundRect(CARD) },
            color = d.rim,
            style = Stroke(width = 1.6f),
        )
        val inner = Path().apply { addRoundRect(RoundRect(8f, 8f, CW - 8f, CH - 8f, CornerRadius(5f))) }
        // Rays are clipped to the inner frame. The 36 rays are 10° apart (π/18), and at 80 units
        // long each one outreaches the farthest inner corner, about 75 units from the centre, so
        // the rays always meet the frame.
        withTransform({
        clipPath(inner)
        }) {
            val cx = CW / 2f
            val cy = CH / 2f
            for (i in 0 until 36) {
                val ang = Math.PI * i / 18.0
                drawLine(
                    color = d.rim.copy(alpha = 0.22f),
                    start = Offset(cx, cy),
                    end = Offset(cx + 80f * cos(ang).toFloat(), cy + 80f * sin(ang).toFloat()),
                    strokeWidth = 0.8f,
                )
            }
        }
        drawRoundRect(
            color = d.rim,
            topLeft = Offset(8f, 8f),
            size = Size(CW - 16f, CH - 16f),
            cornerRadius = CornerRadius(5f),
            style = Stroke(width = 1.1f),
        )
        drawRoundRect(
            color = d.rim.copy(alpha = 0.5f),
            topLeft = Offset(13f, 13f),
            size = Size(CW - 26f, CH - 26f),
            cornerRadius = CornerRadius(3f),
            style = Stroke(width = 0.7f),
        )
        drawCircle(d.back2, 21f, Offset(50f, 70f))
        drawCircle(d.rim, 21f, Offset(50f, 70f), style = Stroke(width = 1.3f))
        drawCircle(d.rim.copy(alpha = 0.5f), 16.5f, Offset(50f, 70f), style = Stroke(width = 0.7f))
        // At scale 0.28, the house's grid x of 50 lands at 36 + 14 = 50, centring the emblem in
        // the disc at (50,70).
        house(d.emblem, 31f + 5f, 56f, 0.28f)
    } else {
        // Classic: tight diagonal weave + round motif.
        drawPath(Path().apply { addRoundRect(CARD) }, color = d.rim)
        drawPath(
            Path().apply { addRoundRect(CARD) },
            color = Color.Black.copy(alpha = 0.10f),
            style = Stroke(width = 1.0f),
        )
        // The classic back paints its inner panel seven units in and clips the weave to it.
        val inner = RoundRect(7f, 7f, 93f, 133f, CornerRadius(5f))
        drawPath(Path().apply { addRoundRect(inner) }, Brush.linearGradient(listOf(d.back, d.back2), Offset(7f, 7f), Offset(93f, 133f)))
        withTransform({
        clipPath(Path().apply { addRoundRect(inner) })
        }) {
            // Starting 140 units left of the card means the lines of slope ±1, each spanning the
            // full 140 height, cover even the corners. Stepping 12.7 units until x reaches 240
            // gives 30 passes and 60 crossing lines.
            var x = -140f
            while (x < CW + 140f) {
                drawLine(d.backLine, Offset(x, 0f), Offset(x + CH, CH), strokeWidth = 1.3f)
                drawLine(d.backLine, Offset(x + CH, 0f), Offset(x, CH), strokeWidth = 1.3f)
                x += 12.7f
            }
        }
        drawRoundRect(
            color = d.backLine,
            topLeft = Offset(11f, 11f),
            size = Size(78f, 118f),
            cornerRadius = CornerRadius(3f),
            style = Stroke(width = 1.2f),
        )
        drawCircle(d.back, 19f, Offset(50f, 70f))
        drawCircle(d.emblem.copy(alpha = 0.85f), 19f, Offset(50f, 70f), style = Stroke(width = 1.6f))
        // At scale 0.26, grid x 50 maps to 37 + 13 = 50, keeping the house centred on the motif.
        house(d.emblem, 31f + 6f, 56f + 1f, 0.26f)
    }
    // The back's sheen is weaker (peak 0.26) and sits slightly earlier on the diagonal than a
    // face's.
    gloss(false, 0.15f, 0.32f, 0.44f, 0.26f)
}

// A house emblem, authored on a 100×100 grid.
fun DrawScope.house(color: Color, x: Float, y: Float, k: Float) {
    // (x, y) is where the emblem grid's origin lands, and k is the grid's scale. A roof-topped
    // body is followed by four bars, each narrower and fainter. The bar alphas are multiplied by
    // the input alpha, so a translucent colour stays proportionally translucent.
    translate(x, y) {
        withTransform({ scale(k, k, Offset.Zero) }) {
            drawPath(
                Path().apply {
                    moveTo(50f, 22f); lineTo(74f, 40f); lineTo(74f, 58f)
                    lineTo(26f, 58f); lineTo(26f, 40f); close()
                },
                color,
            )
            drawRoundRect(color.copy(alpha = color.alpha * 0.8f), Offset(26f, 62f), Size(48f, 4f), CornerRadius(1f))
            drawRoundRect(color.copy(alpha = color.alpha * 0.6f), Offset(28f, 70f), Size(44f, 3.4f), CornerRadius(1f))
            drawRoundRect(color.copy(alpha = color.alpha * 0.4f), Offset(34f, 77f), Size(32f, 2.6f), CornerRadius(1f))
            drawRoundRect(color.copy(alpha = color.alpha * 0.26f), Offset(41f, 83f), Size(18f, 2.2f), CornerRadius(1f))
        }
    }
}

// ── A playing card ───────────────────────────────────────────────────

// Filled suit silhouettes authored on a 100×100 grid (♠♥♦♣).
private fun suitPath(s: Char): Path = Path().apply {
    // 'H', 'D' and 'S' have their own outlines. Every other character, not only 'C', draws the
    // club: three circles plus a flared stem.
    when (s) {
        'H' -> {
            moveTo(50f, 90f)
            cubicTo(22f, 70f, 7f, 53f, 9f, 34f)
            cubicTo(11f, 17f, 31f, 9f, 50f, 28f)
            cubicTo(69f, 9f, 89f, 17f, 91f, 34f)
            cubicTo(93f, 53f, 78f, 70f, 50f, 90f)
            close()
        }
        'D' -> {
            moveTo(50f, 6f); cubicTo(61f, 26f, 73f, 38f, 90f, 50f)
            cubicTo(73f, 62f, 61f, 74f, 50f, 94f)
            cubicTo(39f, 74f, 27f, 62f, 10f, 50f)
            cubicTo(27f, 38f, 39f, 26f, 50f, 6f); close()
        }
        'S' -> {
            moveTo(50f, 6f); cubicTo(63f, 27f, 91f, 40f, 90f, 61f)
            cubicTo(89f, 77f, 70f, 83f, 57f, 71f)
            cubicTo(59f, 81f, 63f, 88f, 71f, 94f)
            lineTo(29f, 94f)
            cubicTo(37f, 88f, 41f, 81f, 43f, 71f)
            cubicTo(30f, 83f, 11f, 77f, 10f, 61f)
            cubicTo(9f, 40f, 37f, 27f, 50f, 6f); close()
        }
        else -> {
            addOval(Rect(32f, 12f, 68f, 48f))
            addOval(Rect(11f, 40f, 47f, 76f))
            addOval(Rect(53f, 40f, 89f, 76f))
            moveTo(44f, 52f); lineTo(56f, 52f)
            cubicTo(56f, 72f, 60f, 84f, 71f, 94f)
            lineTo(29f, 94f)
            cubicTo(40f, 84f, 44f, 72f, 44f, 52f); close()
        }
    }
}

private fun DrawScope.pip(
    suit: Char,
    x: Float,
    y: Float,
    size: Float,
    ink: Brush,
    flip: Boolean = false,
) {
    // Translates so (x, y) is the pip centre, then scales the 100-unit grid to size. Flipping
    // rotates about the grid centre (50,50), so a flipped pip keeps the same centre.
    translate(x - size / 2f, y - size / 2f) {
        withTransform({
        val s = size / 100f
        scale(s, s, Offset.Zero)
        if (flip) {
            rotate(180f, Offset(50f, 50f))
        }
        }) {
            drawPath(suitPath(suit), ink)
        }
    }
}

// Court emblem for rank [r] (K, Q, otherwise J), authored on a 100×100 grid.
private fun emblem(r: Char): Path = Path().apply {
    // 'K' and 'Q' have their own emblems; any other rank character draws the 'J' emblem.
    when (r) {
        'K' -> {
            moveTo(22f, 66f); lineTo(15f, 33f); lineTo(33f, 49f); lineTo(50f, 24f)
            lineTo(67f, 49f); lineTo(85f, 33f); lineTo(78f, 66f); close()
            addRoundRect(RoundRect(22f, 69f, 78f, 78f, CornerRadius(3f)))
            addOval(Rect(10f, 26f, 20f, 36f))
            addOval(Rect(44.5f, 15.5f, 55.5f, 26.5f))
            addOval(Rect(80f, 26f, 90f, 36f))
        }
        'Q' -> {
            moveTo(12f, 72f); cubicTo(18f, 56f, 33f, 47f, 50f, 45f)
            cubicTo(67f, 47f, 82f, 56f, 88f, 72f); close()
            addOval(Rect(17f, 52f, 27f, 62f))
            addOval(Rect(31f, 44f, 41f, 54f))
            addOval(Rect(59f, 44f, 69f, 54f))
            addOval(Rect(73f, 52f, 83f, 62f))
            moveTo(50f, 12f); lineTo(61f, 29f); lineTo(50f, 46f); lineTo(39f, 29f); close()
            addRoundRect(RoundRect(14f, 75f, 86f, 83f, CornerRadius(4f)))
        }
        else -> {
            moveTo(50f, 4f); lineTo(57f, 15f); lineTo(56f, 60f); lineTo(44f, 60f); lineTo(43f, 15f); close()
            addRoundRect(RoundRect(28f, 60f, 72f, 68f, CornerRadius(4f)))
            addRoundRect(RoundRect(45f, 68f, 55f, 83f, CornerRadius(2f)))
            addOval(Rect(43.5f, 82.5f, 56.5f, 95.5f))
        }
    }
}

private fun DrawScope.drawPlay(face: CardFace.Play, m: TextMeasurer, k: Float) {
    val d = face.deck
    cardBody(d)
    val card = face.card
    // The card needs at least two characters: card[0] is the rank and card[1] the suit.
    val suit = card[1]
    val red = suit == 'H' || suit == 'D'
    val ink = if (red) d.red else d.ink
    // Black suits on gold decks get a gold gradient. Because the brush is used inside the pip and
    // emblem scale transforms, startY 0 to endY 100 spans that shape's own 100-unit grid.
    val suitBrush: Brush = if (red || d.gold == null) SolidColor(ink)
    else Brush.verticalGradient(
        colorStops = arrayOf(
            0.00f to Color(0xFFF6DE97), 0.55f to Color(0xFFE2B654), 1.00f to Color(0xFFB9872E),
        ),
        startY = 0f,
        endY = 100f,
    )
    val sub = TableCards.rankText(card)
    val rk2 = sub == "10"
    // Corner index: rank + suit pip, plus the rotated mirror.
    val markInk = if (red) d.red else if (d.gold != null) Color(0xFFE2B654) else d.ink
    corners {
        word(m, sub, if (rk2) 13.6f else 13f, 27f, if (rk2) 20f else 25f, markInk, k, if (rk2) -2.2f else 0f)
        pip(suit, 13f, 38f, 13f, suitBrush)
    }
    when (card[0]) {
        'A' -> {
            // Gold decks add two faint rings around the ace's large central pip.
            d.gold?.let { gold ->
                drawCircle(gold.copy(alpha = 0.45f), 31f, Offset(50f, 70f), style = Stroke(width = 1.2f))
                drawCircle(gold.copy(alpha = 0.22f), 27f, Offset(50f, 70f), style = Stroke(width = 0.8f))
            }
            pip(suit, 50f, 70f, 46f, suitBrush)
        }
        'K', 'Q', 'J' -> {
            val cInk = if (red) d.red else (d.gold ?: d.ink)
            // The court block is drawn twice, the second time rotated 180°, giving a mirrored
            // lower half. The panel is drawn only in the first pass: it already spans y 20 to 120,
            // and the line at y = 70 divides its two halves.
            listOf(false, true).forEach { top ->
                withTransform(
                    {
                    rotate(if (top) 180f else 0f, pivot = Offset(CW / 2f, CH / 2f))
                    }) {
                    if (!top) {
                        // The little portrait panel.
                        drawRoundRect(cInk.copy(alpha = if (d.gold != null) 0.12f else 0.10f), Offset(22f, 20f), Size(56f, 100f), CornerRadius(7f))
                        drawRoundRect(cInk.copy(alpha = 0.45f), Offset(22f, 20f), Size(56f, 100f), CornerRadius(7f), style = Stroke(width = 1.2f))
                        drawLine(cInk.copy(alpha = 0.35f), Offset(24f, 70f), Offset(76f, 70f), strokeWidth = 1.0f)
                    }
                    // At scale 0.42 the emblem is 42 units wide, so x 29 to 71 centres it on 50 in
                    // the upper half.
                    translate(29f, 25f) {
                        withTransform({
                        scale(0.42f, 0.42f, Offset.Zero)
                        }) {
                            drawPath(emblem(card[0]), suitBrush)
                        }
                    }
                    // Small suit under the court mark.
                    pip(suit, 50f, 58f, 12f, suitBrush)
                }
            }
        }
        else -> {
            // 'T' stands for ten, and other ranks must be digits or digitToInt throws. Counts
            // outside 2 to 10, such as '1', find no PIPS entry and draw no pips.
            val n = if (card[0] == 'T') 10 else card[0].digitToInt()
            (PIPS[n] ?: emptyList()).forEach { (x, y) -> pip(suit, x, y, 17f, suitBrush, flip = y > 72f) }
        }
    }
    gloss(d.gold != null)
}

// ── Table-surface helpers ────────────────────────────────────────────

/** A dashed rounded outline in [color], with an optional [fill]. */
fun Modifier.dashed(color: Color, radius: Dp, width: Dp = 2.dp, fill: Color = Color.Transparent): Modifier =
    drawBehind {
        // Sizes here are in pixels. The fill is drawn before the outline so the dashes lie on top,
        // and a transparent fill is skipped. Dashes are 4.dp long with 3.dp gaps.
        val r = CornerRadius(radius.toPx())
        if (fill != Color.Transparent) drawRoundRect(color = fill, cornerRadius = r)
        drawRoundRect(
            color = color,
            cornerRadius = r,
            style = Stroke(width = width.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()))),
        )
    }

/** A stadium pill whose ends are semicircles of height [h]. */
fun pill(h: Dp): RoundedCornerShape = RoundedCornerShape(h / 2f)

/** Rounded corners matching [TableCard]'s card edge (9/100 of the width). */
fun Modifier.cardClip(w: Dp): Modifier = this.clip(RoundedCornerShape(w * 0.09f))

/**
 * Paint a pool of light on the felt: a four-stop radial gradient of the
 * [felt] colours, squashed to an ellipse within [rect].
 */
fun DrawScope.feltLight(
    felt: Felt,
    rect: Rect,
    cx: Float = 0.5f,
    cy: Float = 0.44f,
    rx: Float = 0.72f,
    ry: Float = 0.58f,
    stops: FloatArray = floatArrayOf(0f, 0.36f, 0.72f, 1f),
) {
    // Works in the rect's pixel space: the centre and radius are fractions of the rect, and squash
    // turns the circle into an ellipse. For a 400×300 rect, r = 288 and squash = 174 / 288 ≈
    // 0.604. stops needs at least four entries.
    val center = Offset(
        rect.left + rect.width * cx,
        rect.top + rect.height * cy,
    )
    val r = rect.width * rx
    val squash = rect.height * ry / r
    // Scaling about the centre squashes the gradient vertically. The rect is drawn taller by
    // 1/squash, with its top pulled up accordingly, so after scaling it covers exactly the given
    // rect.
    withTransform({
        scale(1f, squash, center)
    }) {
        drawRect(
            brush = Brush.radialGradient(
                colorStops = arrayOf(
                    stops[0] to felt.a,
                    stops[1] to felt.b,
                    stops[2] to felt.c,
                    stops[3] to felt.d,
                ),
                center = center,
                radius = r,
            ),
            topLeft = Offset(rect.left, center.y - (center.y - rect.top) / squash),
            size = Size(rect.width, rect.height / squash),
        )
    }
}

/** Paint a soft radial glow ([color] → transparent) within [rect].
 * [rx]/[ry] are the radii as fractions of rect width/height; [end] is
 * where it finishes fading. */
fun DrawScope.glow(
    color: Color,
    rect: Rect,
    cx: Float,
    cy: Float,
    rx: Float,
    ry: Float,
    end: Float = 0.70f,
) {
    // Uses the same ellipse construction as feltLight. Alpha falls from full colour at the centre
    // to zero at end, and the area beyond end stays transparent.
    val center = Offset(
        rect.left + rect.width * cx,
        rect.top + rect.height * cy,
    )
    val r = rect.width * rx
    val squash = rect.height * ry / r
    withTransform({
        scale(1f, squash, center)
    }) {
        drawRect(
            brush = Brush.radialGradient(
                colorStops = arrayOf(
                    0f to color,
                    end to color.copy(alpha = 0f),
                ),
                center = center,
                radius = r,
            ),
            topLeft = Offset(rect.left, center.y - (center.y - rect.top) / squash),
            size = Size(rect.width, rect.height / squash),
        )
    }
}
