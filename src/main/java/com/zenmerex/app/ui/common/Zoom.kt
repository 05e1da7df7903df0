package com.zenmerex.app.ui.common

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import kotlin.math.pow

/*
 * Zoom as translate/scale, not as reflow: the view is translated and scaled,
 * and its text is never rewrapped.
 */

/**
 * Scales about [origin] — the real-space point held still on screen.
 */
fun zoomedAbout(origin: Offset, from: Offset, to: Offset, k: Float): Offset =
    to - (from - origin) * k

/**
 * Wheel to scale: negative [dy] is up, so it enlarges. Clamped to three notches so a
 * fast wheel cannot compound a single gesture into a jump.
 */
fun wheelZoom(dy: Float): Float {
    // The clamp binds before the minus: a dy of -5 clamps to -3, giving three notches up.
    val notches = -dy.coerceIn(-3f, 3f)
    // Each notch scales by 15%: three notches give about 1.52, and minus three give about 0.66.
    return 1.15f.pow(notches)
}

/** Animates the zoom factor from [from] to [to], handing each frame's value to [step]. */
suspend fun animateZoom(from: Float, to: Float, step: (Float) -> Unit) {
    animate(from, to, animationSpec = tween(durationMillis = 220)) { k, _ -> step(k) }
}
