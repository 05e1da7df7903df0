/*
 * Draws hexagonal achievement badges with Compose and lays several of them out side by side.
 * AchievementBadge reads theme state, turns the icon key into a vector painter (or null for "@"
 * keys) and gives a Canvas to drawBadge or drawOutlineBadge. Both draw functions work in a
 * 100-unit design space scaled by k = minDimension / 100, and both hand the "@draught" icon to the
 * private draught routine instead of the painter. A tier pill and a "new" dot are laid over the
 * canvas as Boxes. BadgeFan and BadgeRow place several badges with x offsets and hide the tier
 * pill.
 */
package com.zenmerex.app.ui.achievements

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import com.zenmerex.app.core.achievements.Achievement
import com.zenmerex.app.core.achievements.AchievementRarity
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.LocalOnCard
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.common.pageColor
import com.zenmerex.app.ui.theme.LocalAppTokens
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

// pointy-top hexagon of radius r centred on a 100-unit canvas, vertices at -90+60i deg, scaled by k.
internal fun hexagon(r: Float, k: Float): Path {
    val p = Path()
    for (i in 0 until 6) {
        // Vertex angles are -90, -30, 30, 90, 150 and 210 degrees, so i = 0 is the top point. For
        // r = 44 and k = 1 that point is (50, 6) and the bottom one is (50, 94).
        val a = (i * 60 - 90.0) * PI / 180.0
        // The vertex is offset by 50 before scaling by k, so the hexagon stays centred at (50k,
        // 50k) for any canvas size.
        val x = (cos(a) * r + 50.0).toFloat() * k
        val y = (50.0 + r * sin(a)).toFloat() * k
        if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
    }
    p.close()
    return p
}

/**
 * Hexagonal achievement badge. [look] picks earned, locked or secret art; [fresh] adds a "new" dot,
 * [tier] a tier-number pill, [shadow] a drop shadow under earned badges, and [outline] draws only a
 * thin hexagon outline with the icon in the ink color.
 */
@Composable
fun AchievementBadge(
    a: Achievement,
    look: BadgeLook,
    size: Dp,
    modifier: Modifier = Modifier,
    fresh: Boolean = false,
    tier: Boolean = true,
    shadow: Boolean = true,
    outline: Boolean = false,
) {
    // Missing tokens count as light mode.
    val dark = LocalAppTokens.current?.dark == true
    // Outline mode counts as not earned even for a Got look, so it gets no shadow and no rarity
    // pill colors.
    val got = look == BadgeLook.Got && !outline
    val ink = if (dark) Color.White else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.78f)
    // A Secret look swaps in the "question_mark" key, so the achievement's own icon never reaches
    // the painter.
    val icon = if (look == BadgeLook.Secret) "question_mark" else a.icon
    // "@" icons are drawn by hand (see draught), not looked up as vectors.
    val vector = remember(icon) { if (icon.startsWith("@")) null else AchievementIcons.of(icon) }
    // The painter is null whenever the vector is null, and the draw functions then skip the vector
    // icon.
    val painter = vector?.let { rememberVectorPainter(it) }
    // The pill and the dot get a ring in this surface color, so they look cut out of the badge.
    val bg = if (LocalOnCard.current) cardColor() else pageColor()
    Box(modifier.size(size)) {
        Canvas(
            Modifier.size(size)
                .then(
                    if (shadow && got && size >= 30.dp) {
                        Modifier.shadow(
                            elevation = size * 0.05f,
                            shape = HexShape,
                            ambientColor = Color(if (dark) 0x73000000 else 0x331E1446),
                            spotColor = Color(if (dark) 0x73000000 else 0x331E1446),
                        )
                    } else {
                        Modifier
                    }
                )
        ) {
            if (outline) drawOutlineBadge(a, look, ink, painter) else drawBadge(a, look, dark, painter)
        }
        val tierNumber = a.tier
        // The pill needs the tier flag, a non-null tier, a non-Secret look and a size of at least
        // 44dp.
        if (tier && tierNumber != null && look != BadgeLook.Secret && size >= 44.dp) {
            // Unearned and outline badges pass null instead of their rarity to BadgeArt.pill.
            val (pillColor, pillInk) = BadgeArt.pill(if (got) a.rarity else null, dark)
            // The font is 15% of the size value with a floor of 10, so 44dp gives 10sp and 80dp
            // gives 12sp.
            val fs = max(10f, 0.15f * size.value)
            // The modifier order gives a 2dp border in bg, then 2dp of padding, then the pill
            // fill, with horizontal padding equal to half the font size.
            Box(
                Modifier.align(Alignment.BottomCenter)
                    .offset(y = size * 0.04f)
                    .border(2.dp, bg, RoundedCornerShape(50))
                    .padding(2.dp)
                    .background(pillColor, RoundedCornerShape(50))
                    .padding(horizontal = (0.5f * fs).dp, vertical = 0.dp)
            ) {
                AppText(
                    tierNumber.toString(),
                    color = pillInk,
                    fontSize = fs.sp,
                    fontWeight = FontWeight.ExtraBold,
                    lineHeight = (fs + 4f).sp,
                )
            }
        }
        if (fresh) {
            // The dot is 18% of the size with a 10dp minimum, so 100dp gives 18dp. The extra 4dp
            // holds the 2dp bg ring on each side.
            val dot = maxOf(10.dp, size * 0.18f)
            Box(
                Modifier.align(Alignment.TopEnd)
                    .offset(x = size * 0.04f, y = size * 0.02f)
                    .size(dot + 4.dp)
                    .background(bg, CircleShape)
                    .padding(2.dp)
                    .background(MaterialTheme.colorScheme.primary, CircleShape)
            )
        }
    }
}

// Full-color badge on a 100-unit canvas: rim hexagon, inner fill hexagon, gloss for earned badges, then the icon.
fun DrawScope.drawBadge(a: Achievement, look: BadgeLook, dark: Boolean, painter: VectorPainter?) {
    val got = look == BadgeLook.Got
    val k = size.minDimension / 100f
    val rim = when {
        got -> BadgeArt.rim(a.rarity)
        dark -> BadgeArt.OFF_RIM_DARK
        else -> BadgeArt.OFF_RIM_LIGHT
    }
    // The Secret rarity gets a diagonal gradient across the canvas. The others run vertically from
    // 6 to 94, which are the outer hexagon's top and bottom vertices.
    val rimBrush = if (got && a.rarity == AchievementRarity.Secret) {
        Brush.linearGradient(rim, Offset.Zero, Offset(100f * k, 100f * k))
    } else {
        Brush.verticalGradient(rim, 6f * k, 94f * k)
    }
    val outer = hexagon(44f, k)
    drawPath(outer, rimBrush)
    // The round-joined 10-unit stroke over the fill pushes the rim 5 units past the radius of 44
    // and rounds its corners.
    drawPath(outer, rimBrush, style = Stroke(width = 10f * k, join = StrokeJoin.Round))
    val inner = hexagon(35f, k)
    val fill = if (got) {
        Brush.verticalGradient(BadgeArt.fill(a.section), 15f * k, 85f * k)
    } else {
        SolidColor(if (dark) BadgeArt.OFF_FILL_DARK else BadgeArt.OFF_FILL_LIGHT)
    }
    drawPath(inner, fill)
    // The same fill-then-stroke step rounds the inner hexagon, giving it 3.5 extra units.
    drawPath(inner, fill, style = Stroke(width = 7f * k, join = StrokeJoin.Round))
    if (got) {
        // soft top gloss, clipped to the inner hexagon
        clipPath(inner) {
            // The oval spans x from -12 to 92 and y from -10 to 50. Its gradient fades out by y =
            // 50, so only the upper half of the face is glossed.
            drawOval(
                Brush.verticalGradient(
                    listOf(Color.White.copy(alpha = 0.48f), Color.White.copy(alpha = 0f)),
                    -10f * k,
                    50f * k,
                ),
                topLeft = Offset(-12f * k, -10f * k),
                size = Size(104f * k, 60f * k),
            )
        }
        drawPath(inner, Color.White.copy(alpha = 0.35f), style = Stroke(width = k * 1.2f, join = StrokeJoin.Round))
    }
    val tint = when {
        got -> Color.White
        dark -> BadgeArt.OFF_ICON_DARK
        else -> BadgeArt.OFF_ICON_LIGHT
    }
    val iconSize = 44f * k
    // The check uses a.icon, not the Secret-swapped key, so a Secret look falls through to the
    // question-mark painter.
    if (a.icon == "@draught" && look != BadgeLook.Secret) {
        // The crown outline uses the section's bottom color when earned, and a fixed grey for the
        // current mode otherwise.
        draught(k, tint, Color(if (got) a.section.bottom else if (dark) 0xFF45444E else 0xFFC9C8D3), got)
        return
    }
    if (painter != null) {
        // The inset centres the 44-unit icon: (100 - 44) / 2 = 28 units, which is 22.4 px when k
        // is 0.8.
        val inset = (100f * k - iconSize) / 2f
        translate(inset, inset) {
            if (got) {
                // drop shadow under the icon
                translate(top = k * 1f) {
                    with(painter) {
                        draw(Size(iconSize, iconSize), alpha = 0.18f, colorFilter = ColorFilter.tint(Color.Black))
                    }
                }
            }
            with(painter) {
                draw(Size(iconSize, iconSize), colorFilter = ColorFilter.tint(tint))
            }
        }
    }
}

// Outline-only badge: a thin inner hexagon and the icon tinted with [ink].
fun DrawScope.drawOutlineBadge(a: Achievement, look: BadgeLook, ink: Color, painter: VectorPainter?) {
    val k = size.minDimension / 100f
    drawPath(
        hexagon(35f, k),
        ink.copy(alpha = ink.alpha * 0.45f),
        style = Stroke(width = (1.2f * k).coerceAtLeast(1f), join = StrokeJoin.Round),
    )
    val iconSize = 44f * k
    if (a.icon == "@draught" && look != BadgeLook.Secret) {
        // White ink is kept as is, and any other ink drops to 30% alpha. Passing true for got
        // always fills the crown with BadgeArt.CROWN.
        draught(k, if (ink == Color.White) ink else ink.copy(alpha = 0.3f), Color(a.section.bottom), true)
        return
    }
    if (painter != null) {
        val inset = (100f * k - iconSize) / 2f
        translate(inset, inset) {
            with(painter) {
                draw(Size(iconSize, iconSize), colorFilter = ColorFilter.tint(ink))
            }
        }
    }
}

// Hand-drawn "@draught" icon: a stacked draughts piece with a crown, in the central 50 units of the canvas.
private fun DrawScope.draught(k: Float, tint: Color, line: Color, got: Boolean) {
    // Here u is half a canvas unit, so x maps the draught's own 0..100 space into canvas units
    // 25..75; for example, x(50) = 50k, the centre.
    val u = 0.5f * k
    fun x(v: Float) = 25f * k + v * u
    val shade = tint.copy(alpha = tint.alpha * 0.7f)
    // The shaded base oval sits 8 draught units below the top oval, which gives the stacked look.
    // Both are 38 canvas units wide.
    drawOval(shade, topLeft = Offset(x(12f), x(57f)), size = Size(76f * u, 34f * u))
    drawOval(tint, topLeft = Offset(x(12f), x(49f)), size = Size(76f * u, 34f * u))
    val crown = Path()
    crown.moveTo(x(29f), x(66f))
    crown.lineTo(x(24f), x(30f))
    crown.lineTo(x(39f), x(44f))
    crown.lineTo(x(50f), x(22f))
    crown.lineTo(x(61f), x(44f))
    crown.lineTo(x(76f), x(30f))
    crown.lineTo(x(71f), x(66f))
    crown.close()
    // An earned piece gets the crown color fill and an unearned one is filled with the tint, and
    // both are then outlined in the line color.
    drawPath(crown, if (got) BadgeArt.CROWN else tint)
    drawPath(crown, line, style = Stroke(width = u * 4.5f, join = StrokeJoin.Round))
}

// Up to three earned badges fanned out with a slight tilt.
@Composable
fun BadgeFan(list: List<Achievement>, size: Dp, modifier: Modifier = Modifier) {
    val shown = list.take(3)
    // Badges are spaced at 62% of their size, so three of them need 2 × 0.62 + 1 = 2.24 sizes of
    // width.
    val step = size * 0.62f
    // coerceAtLeast(0) keeps an empty list at one badge width instead of a negative width.
    Box(modifier.width((shown.size - 1).coerceAtLeast(0) * step + size).height(size)) {
        shown.forEachIndexed { i, b ->
            val tilt = when (shown.size) {
                1 -> 0f
                2 -> if (i == 0) -8f else 8f
                else -> listOf(-8f, 0f, 8f)[i]
            }
            AchievementBadge(
                b,
                BadgeLook.Got,
                size,
                Modifier.offset(x = i * step).rotate(tilt),
                tier = false,
            )
        }
    }
}

// Earned badges in a row, each overlapping the previous one by [overlap] of its size.
@Composable
fun BadgeRow(list: List<Achievement>, size: Dp, modifier: Modifier = Modifier, overlap: Float = 0.3f) {
    // The default overlap of 0.3 gives a step of 0.7 sizes, so four badges need 3 × 0.7 + 1 = 3.1
    // sizes of width.
    val step = size * (1f - overlap)
    Box(modifier.width(step * (list.size - 1).coerceAtLeast(0) + size).height(size)) {
        // The Box stacks its children in order, so each later badge is drawn over the one before
        // it. Shadows are off here.
        list.forEachIndexed { i, b ->
            AchievementBadge(
                b,
                BadgeLook.Got,
                size,
                Modifier.offset(x = step * i),
                tier = false,
                shadow = false,
            )
        }
    }
}
