package com.zenmerex.app.ui.assistants

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.zenmerex.app.core.assistants.Outfit
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/**
 * Seasonal decorations drawn around a pet: drifting snow in winter, tumbling leaves in autumn and a
 * single fading sprite otherwise. Each instance keeps its own spawning state.
 */
class OutfitParticles(private val outfit: Outfit, small: Boolean) {
    /**
     * One decoration: spawn time and lifetime in ms, horizontal position and size as fractions of
     * the side, image index, and a sway phase seed.
     */
    private data class One(val at: Long, val life: Long, val x: Float, val size: Float, val image: Int, val seed: Int)

    /**
     * Cap on live decorations: five only for non-small Winter, otherwise two.
     */
    private val most: Int = when {
        outfit != Outfit.Winter -> 2
        small -> 2
        else -> 5
    }
    private val alive = mutableListOf<One>()
    /**
     * Negative means not scheduled yet: the first draw puts the first spawn 1.5 s out for Autumn,
     * 300 ms otherwise.
     */
    private var next = -1L
    private var count = 0

    /**
     * Spawn on schedule + draw every live decoration. [s] is the side of the square it draws into;
     * [images] are the decoration bitmaps, picked by each decoration's image index.
     */
    fun draw(scope: DrawScope, now: Long, s: Float, images: List<ImageBitmap>) {
        if (next < 0) next = now + if (outfit == Outfit.Autumn) 1_500L else 300L
        // Expire before spawning so a slot freed this frame can be refilled at once.
        alive.removeAll { now - it.at >= it.life }
        if (now >= next) {
            // Seeded by spawn count, so every instance produces the same sequence of decorations.
            val rng = Random(count++)
            // When full, this spawn is skipped but the next one is still rescheduled below.
            if (alive.size < most) when (outfit) {
                Outfit.Winter -> alive.add(One(now, 4_000L + rng.nextLong(2_000), rng.nextFloat(), 0.06f + rng.nextFloat() * 0.04f, 0, count))
                Outfit.Autumn -> alive.add(One(now, 2_800L, 0.15f + rng.nextFloat() * 0.7f, 0.16f, count % 3, count))
                else -> alive.add(One(now, 2_200L, 0.7f, 0.16f, 0, count))
            }
            // Autumn waits 5000–7999 ms between spawns, others 1100 ms.
            next = now + if (outfit == Outfit.Autumn) 5_000L + Random(count).nextLong(3_000) else 1_100L
        }
        alive.forEach { p ->
            val image = images.getOrNull(p.image) ?: return@forEach
            val f = ((now - p.at) / p.life.toFloat()).coerceIn(0f, 1f)
            val sz = s * p.size
            when (outfit) {
                // Snow falls with a sideways sway and fades out over its last moments.
                Outfit.Winter -> {
                    // Sways 5% of the side with a 2 s period; the seed shifts the phase so flakes
                    // don't sway in step.
                    val sway = 0.05f * s * sin((now - p.at) * 6.283185307179586 / 2_000.0 + p.seed).toFloat()
                    val x = p.x * s + sway
                    // Falls from 5% above the top to 82% down.
                    val y = -0.05f * s + 0.87f * f * s
                    // Opaque until the last 300 ms, then linear to zero: life 4000, age 3850 gives
                    // 0.5.
                    val a = (p.life - (now - p.at)) / 300f
                    scope.drawImage(image, dstOffset = IntOffset((x - sz / 2f).roundToInt(), (y - sz / 2f).roundToInt()), dstSize = IntSize(sz.roundToInt().coerceAtLeast(1), sz.roundToInt().coerceAtLeast(1)), alpha = a.coerceIn(0f, 1f))
                }
                Outfit.Autumn -> {
                    // Ease-out fall: fast first, slowing down; f 0.5 gives 0.75.
                    val ease = 1f - (1f - f) * (1f - f)
                    val x = p.x * s + 0.12f * s * sin((now - p.at) * 6.283185307179586 / 1_400.0).toFloat()
                    val y = -0.1f * s + ease * 0.9f * s
                    val a = (p.life - (now - p.at)) / 400f
                    // Rotate the canvas about the leaf's centre, draw it, then always restore the canvas
                    // and the draw size.
                    val ctx = scope.drawContext
                    val priorSize = ctx.size
                    ctx.canvas.save()
                    try {
                        // Turns through 200 degrees over its life.
                        ctx.transform.rotate(f * 200f, Offset(x, y))
                        scope.drawImage(image, dstOffset = IntOffset((x - sz / 2f).roundToInt(), (y - sz / 2f).roundToInt()), dstSize = IntSize(sz.roundToInt().coerceAtLeast(1), sz.roundToInt().coerceAtLeast(1)), alpha = a.coerceIn(0f, 1f))
                    } finally {
                        ctx.canvas.restore()
                        ctx.size = priorSize
                    }
                }
                else -> {
                    // Grows from 0.7 to 1.1 times its size while rising and drifting right.
                    val sc = 0.7f + 0.4f * f
                    val x = 0.7f * s + 0.06f * s * f
                    val y = 0.18f * s - 0.2f * s * f
                    // Opaque for the first half, then fades linearly: f 0.75 gives 0.5.
                    val a = if (f < 0.5f) 1f else 1f - (f - 0.5f) * 2f
                    val dim = sz * sc
                    scope.drawImage(image, dstOffset = IntOffset((x - dim / 2f).roundToInt(), (y - dim / 2f).roundToInt()), dstSize = IntSize(dim.roundToInt().coerceAtLeast(1), dim.roundToInt().coerceAtLeast(1)), alpha = a)
                }
            }
        }
    }
}
