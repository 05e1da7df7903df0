/*
 * Wraps an assistant's face in the layers of a chosen outfit: back image, the face, particles, a
 * front layer and a rotated hat. Images are decoded at a size rounded up from the requested size,
 * and hat and particle sizes are fractions of it. Pack anchors supply the hat position, scale and
 * rotation and the front layer's shoulder offset. One millisecond frame clock drives the pulse,
 * greeting-frame cycling, moon bobbing and particles. It runs only while motion is requested and
 * reduced motion is off.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.platform.reduceMotion
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Draws an outfit's back, front, hat and particle layers around [face], scaled down so that a
 * hat reaching above the head still fits inside [size].
 */
@Composable
fun OutfitLayers(
    outfit: Outfit?,
    packId: String?,
    size: Dp,
    motion: Boolean,
    modifier: Modifier = Modifier,
    face: @Composable () -> Unit,
) {
    // With no outfit the face is shown alone at full size, and no assets or animation are set up.
    if (outfit == null || outfit == Outfit.None) {
        Box(modifier.size(size), contentAlignment = Alignment.Center) { face() }
        return
    }

    val density = LocalDensity.current
    val rawDraw = with(density) { size.roundToPx() }
    // Rounds the pixel size up to a multiple of 16, with 16 as the minimum. Sizes from 97 to 112
    // px all decode at 112, and 0 px becomes 16.
    val draw = (((rawDraw + 15) / 16) * 16).coerceAtLeast(16)
    // Null when there is no pack id or the pack has no anchor entry, which means no hat and no
    // shoulder offset.
    val anchor = packId?.let { OutfitAnchors.packs[it] }
    val animationsOn = motion && !reduceMotion()
    fun path(name: String) = listOf(AssistantAvatars.asset("outfit-$name"))

    // Animated extras (New Year greeting frames, the Quiet moon, particles) are only loaded
    // while animations are on.
    val back = rememberAvatarImage(path("${outfit.id}-back"), draw)
    val front = rememberAvatarImage(path("${outfit.id}-front"), draw)
    val newYearFront = if (outfit == Outfit.NewYear && animationsOn) {
        (0..3).map { rememberAvatarImage(path("newyear-front-$it"), draw) }
    } else emptyList()
    val quietMoon = if (outfit == Outfit.Quiet && animationsOn) {
        rememberAvatarImage(path("dnd-moon"), draw)
    } else null

    // A hat is drawn only if the outfit has one and the pack defines where it sits.
    val hatPlacement = anchor?.hat?.takeIf { outfit.hat }
    // Example: with draw 112 and scale 1, 112 × 0.62 = 69.44, which rounds to 69 px. The 1 used
    // without a hat is never loaded.
    val hatDraw = hatPlacement
        ?.let { (draw * 0.62f * it.scale).roundToInt().coerceAtLeast(1) }
        ?: 1
    val hat = hatPlacement?.let { rememberAvatarImage(path("${outfit.id}-hat"), hatDraw) }

    val particleCadence = if (animationsOn) LocalPresenceLook.current.particles else false
    val particleNames = when {
        !particleCadence                       -> emptyList()
        outfit == Outfit.Autumn                -> listOf("autumn-leaf-a", "autumn-leaf-b", "autumn-leaf-c")
        outfit == Outfit.Winter                -> listOf("winter-flake")
        outfit == Outfit.Quiet                 -> listOf("dnd-z")
        else                                   -> emptyList()
    }
    // Example: 112 × 0.16 = 17.92, which rounds to an 18 px particle image.
    val particleDraw = (draw * 0.16f).roundToInt().coerceAtLeast(1)
    val particles = particleNames.map { rememberAvatarImage(path(it), particleDraw) }
    var frame by remember { mutableLongStateOf(0L) }
    // Rebuilt when the outfit or the decode size changes; "small" is judged from the requested dp
    // size.
    val field = remember(outfit, draw) { OutfitParticles(outfit, small = size <= 88.dp) }
    // While animations are off, frame keeps its last value, so every frame-driven layer stays
    // still.
    if (animationsOn) LaunchedEffect(outfit) { // Frame clock in milliseconds; restarts when the outfit changes.
        while (true) withInfiniteAnimationFrameMillis { frame = it }
    }

    // Part of the hat that sticks out above the figure, as a fraction of its height.
    val hatPresence = hatPlacement?.let {
        (it.scale * 0.47275f - it.y)
            .coerceAtLeast(0f)
    } ?: 0f
    // The hat's top edge sits 0.7625 × 0.62 × scale = 0.47275 × scale of the width above its
    // anchor y. The overhang above the figure is that amount minus y. Example: scale 1 and y 0.2
    // give an overhang of 0.27275, so the height is 1.27275 and the scale is about 0.786.
    val occupiedHeight = 1f + hatPresence
    val presenceScale = 1f / occupiedHeight

    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .size(size)
                .graphicsLayer {
                    scaleX = presenceScale
                    scaleY = presenceScale
                    // Shrinking toward the bottom centre keeps the feet on the bottom edge and
                    // frees space at the top for the hat.
                    transformOrigin = TransformOrigin(0.5f, 1f)
                },
            contentAlignment = Alignment.Center,
        ) {
            // New Year's back layer pulses while animations are on; otherwise it is drawn static.
            if (outfit == Outfit.NewYear && animationsOn && back != null) {
                // Four-second sine cycle with 8% amplitude, so the scale ranges from 0.92 to 1.08.
                // At frame 1000 it is 1.08.
                val pulse = 1f + sin(((frame % 4000L) / 4000.0) * (2 * PI)).toFloat() * 0.08f
                Canvas(Modifier.size(size)) {
                    scale(pulse, pulse, center) { drawImage(back, dstSize = whole()) }
                }
            } else if (back != null) {
                Canvas(Modifier.size(size)) { drawImage(back, dstSize = whole()) }
            }
            // The face sits between the back layer and the particle, front and hat layers drawn
            // after it.
            face()

            Canvas(Modifier.size(size)) {
                // The canvas is square, so the width serves as the unit for both axes.
                val s = this.size.width
                // Images still loading come back null and are dropped. Particles are drawn beneath
                // the front layer.
                if (animationsOn && particles.isNotEmpty()) field.draw(this, frame, s, particles.filterNotNull())

                // The front layer is shifted down by the pack's tiptoe offset. New Year cycles
                // four greeting frames every 400 ms; Quiet draws the bobbing moon.
                val tiptoe = (anchor?.shoulderY ?: 0f) * s
                val selectedFront = when {
                    // Example: frame 1300 gives 1300 / 400 = 3, and 3 % 4 = 3. A frame that has
                    // not loaded falls back to the normal front.
                    newYearFront.isNotEmpty() -> newYearFront[((frame / 400L) % 4L).toInt()] ?: front
                    // For Quiet, the moon replaces the front layer instead of adding to it.
                    quietMoon != null -> quietMoon
                    else -> front
                }
                val dreaming = if (quietMoon == null) 0f else {
                    // Bobs by up to 2% of the width on a 3.2 s cycle, which is ±2.24 px at 112 px.
                    s * 0.02f * sin(((frame % 3200L) / 3200.0) * (2 * PI)).toFloat()
                }
                selectedFront?.let { moved ->
                    withTransform({ translate(top = tiptoe + dreaming) }) {
                        drawImage(moved, dstSize = whole())
                    }
                }

                if (hatPlacement != null && hat != null) {
                    // Uses the same 0.62 × scale ratio as hatDraw, but against the canvas width
                    // rather than the rounded decode size.
                    val hatSize = s * 0.62f * hatPlacement.scale
                    val center = Offset(hatPlacement.x * s, hatPlacement.y * s)
                    withTransform({ rotate(hatPlacement.rotate, pivot = center) }) {
                        // The anchor point lies horizontally centred and 76.25% of the way down
                        // the hat image, and rotation turns around that point.
                        drawImage(
                            hat,
                            dstOffset = IntOffset(
                                (center.x - hatSize * 0.5f).roundToInt(),
                                (center.y - hatSize * 0.7625f).roundToInt(),
                            ),
                            dstSize = IntSize(hatSize.roundToInt(), hatSize.roundToInt()),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Clamped to at least 1 px so a zero-sized canvas never asks for an empty destination.
 */
private fun DrawScope.whole(): IntSize =
    IntSize(size.width.roundToInt().coerceAtLeast(1), size.height.roundToInt().coerceAtLeast(1))
