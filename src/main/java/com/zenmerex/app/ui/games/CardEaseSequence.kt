package com.zenmerex.app.ui.games

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The subsequent-card entrance.
 *
 *   • card:      tween with the card easing
 *   • face:      spring, started after a short delay
 *   • table dim: runs alongside the card rather than after it
 */
internal suspend fun CoroutineScope.CardEaseSequence(
    card: Animatable<Float, AnimationVector1D>,
    dim: Animatable<Float, AnimationVector1D>,
    face: Animatable<Float, AnimationVector1D>,
) {
    // At 250 ms, the dim ends before the card's 320 ms.
    launch { dim.animateTo(1f, tween(250, easing = LinearEasing)) }
    // Face starts 80 ms in. Its spring has no fixed length, so it may still be settling after this
    // returns at 320 ms.
    launch {
        delay(80L)
        face.animateTo(1f, spring(dampingRatio = 0.6f, stiffness = 500f))
    }
    card.animateTo(1f, tween(320, easing = MoveMotion.CARD_EASE))
}
