package com.zenmerex.app.ui.files

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * dy is added to the current pull, so it is a per-event delta, not a total.
 */
internal suspend fun snapPull(pull: Animatable<Float, AnimationVector1D>, dy: Float) {
    // Follow the finger directly, without animating.
    pull.snapTo(pull.value + dy)
}
