package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun lerpColor(
    a: Color,
    b: Color,
    t: Float,
): Color =
    androidx.compose.ui.graphics.lerp(
        a,
        b,
        t,
    )

/**
 * Thin ring around (or bar under) a token showing what fraction of its turn time is left
 * — amber, then red once less than about a sixth remains. [square] makes it a horizontal
 * progress bar along the token's bottom edge, otherwise a round ring.
 */
fun Modifier.timerRing(
    frac: Float?,
    width: Dp,
    square: Dp? = null,
    gap: Dp = 2.dp,
): Modifier {
    // No timer leaves the modifier unchanged and draws nothing.
    if (frac == null) return this
    return this.drawBehind {
        val stroke = width.toPx()
        val gapPx = gap.toPx()
        // The ring's centre line sits half a stroke plus the gap outside the token, so its inner
        // edge clears the bounds by exactly gap. For example, width 3dp and gap 2dp give a radius
        // of 3.5dp.
        val radius = stroke / 2f + gapPx
        // frac is not clamped for this test, so negative values also turn red.
        val endColor = if (frac < 0.17f) Color(0xFFF0485E) else Color(0xFFF2C14E)
        if (square != null) {
            // A 4dp-tall bar whose bottom sits 6dp above the token's bottom edge.
            val barTop = size.height - 6.dp.toPx() - 4.dp.toPx()
            // Track (empty portion).
            drawRoundRect(
                color = Color.White.copy(alpha = 0.25f),
                topLeft = Offset(8.dp.toPx(), barTop),
                size = Size(size.width - 16.dp.toPx(), 4.dp.toPx()),
                cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
            )
            // Filled portion, growing from the left.
            val fillW = (size.width - 16.dp.toPx()) * frac.coerceIn(0f, 1f)
            // Same 8dp inset as the track, so a frac of 1 or more exactly covers it.
            drawRoundRect(
                color = endColor,
                topLeft = Offset(8.dp.toPx(), barTop),
                size = Size(fillW, 4.dp.toPx()),
                cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
            )
        } else {
            val oval = Offset(-radius, -radius)
            val ovalSize = Size(size.width + radius * 2, size.height + radius * 2)
            // Faint full track, then the coloured remaining-time arc sweeping clockwise.
            drawArc(
                color = Color.White.copy(alpha = 0.14f),
                startAngle = -90f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = oval,
                size = ovalSize,
                style = Stroke(width = stroke),
            )
            drawArc(
                color = endColor,
                startAngle = -90f,
                sweepAngle = 360f * frac.coerceIn(0f, 1f),
                useCenter = false,
                topLeft = oval,
                size = ovalSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
    }
}
