package com.zenmerex.app.ui.common

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.IntOffset

/** Spring shared by the horizontal slides of [depthTransition]. */
private val slide: FiniteAnimationSpec<IntOffset> = spring(
    dampingRatio = 1f,
    stiffness = 600f,
    visibilityThreshold = IntOffset(1, 1),
)

/**
 * Depth navigation, written once and used by every place that moves a person
 * to a more specific destination.
 *
 * Forward, the old screen recedes while the new one takes the foreground;
 * back, the reverse. With [opaque] the fades that would show both screens at
 * once are left out.
 */
fun <S> AnimatedContentTransitionScope<S>.depthTransition(
    forward: Boolean,
    opaque: Boolean = false,
): ContentTransform {
    // None keeps the slide but drops the translucent overlap of both screens.
    val enterFade = if (opaque) EnterTransition.None else fadeIn(tween(160))
    val exitFade = if (opaque) ExitTransition.None else fadeOut(tween(160))
    // Forward, the new screen starts a full width right and the old ends a quarter left; at 400 px
    // that is +400 and -100. Back mirrors this. The spring's damping of 1 settles without
    // overshoot.
    return if (forward) {
        (slideInHorizontally(slide) { it }
            .plus(enterFade)).togetherWith(slideOutHorizontally(slide) { -it / 4 }
            .plus(exitFade)).apply {
            // The arriving screen draws above the one it slides over.
            targetContentZIndex = 1f
        }
    } else {
        (slideInHorizontally(slide) { -it / 4 }
            .plus(enterFade)).togetherWith(slideOutHorizontally(slide) { it }
            .plus(exitFade)).apply {
            // Going back, the leaving screen slides over the returning one, so the target stays
            // beneath.
            targetContentZIndex = -1f
        }
    }
}

/**
 * Cross-fade for a container replaced as a whole: the outgoing content stays
 * until the replacement has faded in, then leaves at once.
 */
fun <S> AnimatedContentTransitionScope<S>.handoverTransition(): ContentTransform =
    fadeIn(tween(180)) togetherWith fadeOut(snap(180))

/**
 * Fade between peer sections, without horizontal travel. The arriving section
 * starts 40 ms late while the departing one leaves faster.
 */
fun <S> AnimatedContentTransitionScope<S>.sectionTransition(): ContentTransform =
    fadeIn(tween(180, delayMillis = 40)) togetherWith fadeOut(tween(120))
