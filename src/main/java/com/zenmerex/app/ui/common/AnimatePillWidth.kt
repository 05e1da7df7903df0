/*
 * Suspends until the width animatable reaches the rectangle's width, moving by the given tween.
 */
package com.zenmerex.app.ui.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec
import androidx.compose.ui.geometry.Rect

/** Animate the pill's width toward the selected tab's width. */
suspend fun animatePillWidth(
    width: Animatable<Float, AnimationVector1D>,
    bounds: Rect,
    step: TweenSpec<Float>,
) {
    // E.g. left 40, right 120 gives target 80.
    val target = bounds.right - bounds.left
    width.animateTo(target, step)
}
