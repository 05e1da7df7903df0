package com.zenmerex.app.ui.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec
import androidx.compose.ui.geometry.Rect

/** Animate the pill's X toward the selected tab's left edge. */
suspend fun animatePillPosition(
    position: Animatable<Float, AnimationVector1D>,
    bounds: Rect,
    step: TweenSpec<Float>,
) {
    // Only the left edge is tracked; the width follows separately through animatePillWidth.
    position.animateTo(bounds.left, step)
}
