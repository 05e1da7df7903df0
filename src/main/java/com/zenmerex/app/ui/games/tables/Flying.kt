/*
 * Draws one animated game piece. A single Animatable progress value drives the offset modifier and
 * the graphics layer that are handed to the caller's content. Progress starts at 0 for a new piece
 * and at 1 otherwise, and it restarts whenever the key changes.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.delay
import kotlin.math.sin

/** Одно летающее изображение. Не клипнуто столом — летит с пружиной от [from] к [to].
 *  [from]/[to] — точки (x,y); при [still] стоит на [to] и лишь проявляется. */
@Composable
fun Flying(
    s: Stage, key: String, isNew: Boolean, from: Offset, to: Offset, w: Float, tilt: Float,
    still: Boolean, ms: Int, delayMs: Int = 0,
    content: @Composable (Modifier) -> Unit,
) {
    // Keyed on key, so isNew is read only when the key changes.
    val raw = remember(key) { Animatable(if (isNew) 0f else 1f) }
    LaunchedEffect(key) {
        // Pieces that start at 1 skip the animation entirely.
        if (raw.value < 1f) {
            if (delayMs > 0) delay(delayMs.toLong())
            // Spring stiffness is inversely proportional to ms: ms=900 gives 128 and ms=450 gives
            // 256, so a larger ms means a slower flight.
            val spec = if (still) tween<Float>(120, easing = LinearEasing)
                else spring<Float>(dampingRatio = 0.74f, stiffness = 115200f / ms)
            raw.animateTo(1f, spec)
        }
    }
    val density = LocalDensity.current
    fun unpackX(v: Offset) = v.x
    fun unpackY(v: Offset) = v.y
    content(Modifier
        .offset {
            val p = raw.value.coerceIn(0f, 1f)
            // Position uses the unclamped value, so a spring overshoot past 1 carries the piece
            // slightly beyond to, while the arc uses the clamped p.
            val tx = if (still) unpackX(to) else unpackX(from) + (unpackX(to) - unpackX(from)) * raw.value
            // the arc lifts the piece midway through the flight
            val ty = if (still) unpackY(to) else
                unpackY(from) + (unpackY(to) - unpackY(from)) * raw.value - 46f * sin(p * Math.PI).toFloat()
            with(density) { IntOffset(s.d(tx).roundToPx(), s.d(ty).roundToPx()) }
        }
        .size(s.d(w), s.d(1.4f * w))
        .graphicsLayer {
            val p = raw.value.coerceIn(0f, 1f)
            // In flight, the piece becomes fully opaque as soon as progress leaves 0.
            alpha = if (still) p else if (raw.value <= 0f) 0f else 1f
            // Blends from -8 degrees to tilt: at p=0.5 with tilt 4, the rotation is -2.
            rotationZ = if (still) tilt else -8f * (1 - p) + tilt * p
            // Scale grows from 0.86 to 1, so p=0.5 gives 0.93.
            val sc = if (still) 1f else 0.86f + 0.14f * p
            scaleX = sc
            scaleY = sc
        })
}
