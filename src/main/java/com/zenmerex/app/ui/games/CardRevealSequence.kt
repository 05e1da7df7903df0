package com.zenmerex.app.ui.games

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The first-flip reveal: the table dim fades in and the face snaps in at once, while the
 * card animates in linearly.
 */
internal suspend fun CoroutineScope.CardRevealSequence(
    card: Animatable<Float, AnimationVector1D>,
    dim: Animatable<Float, AnimationVector1D>,
    face: Animatable<Float, AnimationVector1D>,
) {
    // Dim and face are launched into the receiver scope, so this returns once the card's 150 ms
    // tween ends, without waiting on them.
    launch { dim.animateTo(1f, tween(150)) }
    launch { face.snapTo(1f) }
    card.animateTo(1f, tween(150, easing = LinearEasing))
}
