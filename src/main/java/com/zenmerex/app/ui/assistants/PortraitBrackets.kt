/*
 * Draws portrait decorations into a DrawScope: four rounded corner brackets with an optional
 * layered glow, and seeded white pixel noise that fades to a dark fill near full intensity. Both
 * draw functions work from the scope's current size, converting dp to pixels at draw time. Small
 * helpers read a float State and supply a fixed minimum button size.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.random.Random

/** Rounded corner brackets around the portrait, with a soft extra glow when [hot]. */
internal fun DrawScope.portraitBrackets(
    frameRadius: Float,
    color: Color,
    hot: Boolean,
) {
    // len is the arc radius, so each bracket sits in a square of side len * 2; for example,
    // frameRadius 10dp gives len 18dp and a 36dp square.
    val len = frameRadius + 8.dp.toPx()
    // Pushes every bracket square 3dp outside the drawing bounds.
    val m = 3.dp.toPx()
    val stroke = 2.dp.toPx()
    // Angles run clockwise from 3 o'clock, so a start of 180 with a 90 sweep traces the top-left
    // quarter, 270 the top-right, 0 the bottom-right and 90 the bottom-left.
    val corners = listOf(
        androidx.compose.ui.geometry.Offset(-m, -m) to 180f,
        androidx.compose.ui.geometry.Offset(size.width + m - len * 2, -m) to 270f,
        androidx.compose.ui.geometry.Offset(size.width + m - len * 2, size.height + m - len * 2) to 0f,
        androidx.compose.ui.geometry.Offset(-m, size.height + m - len * 2) to 90f,
    )
    corners.forEach { (origin, start) ->
        if (hot) {
            // soft outer corner glow on the hot edge
            for (i in 1..3) {
                // Three wider, fainter passes: alpha 0.16, 0.08 and about 0.053, with widths
                // stroke plus 3dp, 6dp and 9dp.
                drawArc(
                    color = color.copy(alpha = 0.16f / i),
                    startAngle = start,
                    sweepAngle = 90f,
                    useCenter = false,
                    topLeft = androidx.compose.ui.geometry.Offset(origin.x + stroke / 2, origin.y + stroke / 2),
                    size = Size(len * 2 - stroke, len * 2 - stroke),
                    style = Stroke(width = stroke + i * 3.dp.toPx(), cap = StrokeCap.Round),
                )
            }
        }
        // The half-stroke inset keeps the stroke's outer edge inside the square.
        drawArc(
            color = color,
            startAngle = start,
            sweepAngle = 90f,
            useCenter = false,
            topLeft = androidx.compose.ui.geometry.Offset(origin.x + stroke / 2, origin.y + stroke / 2),
            size = Size(len * 2 - stroke, len * 2 - stroke),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
    }
}

/** Pixel noise whose density and seed follow [intensity]. */
internal fun DrawScope.snow(intensity: Float, flipX: Boolean = true) {
    val step = 3.dp.toPx()
    // The seed is intensity * 1000 truncated, so 0.5 gives seed 500 and the same pattern on every
    // frame.
    val rand = Random(intensity.times(1000).toInt())
    var y = 0f
    while (y < size.height) {
        var x = 0f
        while (x < size.width) {
            // Each 3dp cell is drawn with probability intensity: 0 draws none, and 1 or more draws
            // all.
            if (rand.nextFloat() < intensity) {
                drawRect(
                    color = Color.White.copy(alpha = rand.nextFloat() * intensity),
                    topLeft = androidx.compose.ui.geometry.Offset(x, y),
                    size = Size(step, step),
                )
            }
            x += step
        }
        y += step
    }
    // Overlay alpha rises linearly, with 0.875 giving 0.5 and 1.0 giving full.
    if (flipX && intensity > 0.75f) {
        // fade the whole area to dark once the noise is nearly full
        drawRect(
            color = Color(0xFF0B0E14).copy(alpha = (intensity - 0.75f) * 4f),
            topLeft = androidx.compose.ui.geometry.Offset.Zero,
            size = size,
        )
    }
}

private fun commPortraitValue1(state: State<Float>): Float = state.value

private fun commPortraitValue(state: State<Float>): Float = state.value

private fun commPortraitValue2(state: State<Float>): Float = state.value

/**
 * Fixed 44dp minimum.
 */
internal fun unitButtonMinSize(): Dp = 44.dp
