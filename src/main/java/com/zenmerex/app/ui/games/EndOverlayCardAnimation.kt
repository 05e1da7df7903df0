/*
 * Fades the end overlay out: the dim's fade is launched in the given scope and the card's is
 * awaited, both linear to 0 over 200 ms.
 */
package com.zenmerex.app.ui.games

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationResult
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Body of [EndOverlay]'s exit: fade the card out while the dim animates alongside. */
class EndOverlayCardAnimation(private val card: Animatable<Float, AnimationVector1D>, private val dim: Animatable<Float, AnimationVector1D>) {
        suspend operator fun invoke(scope: CoroutineScope): AnimationResult<Float, AnimationVector1D> {
            scope.launch { dim.animateTo(0f, tween(200, easing = LinearEasing)) }
            // The returned result reflects the card only; the dim may still be running.
            return card.animateTo(0f, tween(200, easing = LinearEasing))
        }
    }
