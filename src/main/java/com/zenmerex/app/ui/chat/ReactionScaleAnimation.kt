/*
 * Springs the scale to 1 with low damping when play is true, and otherwise leaves the scale
 * untouched.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun reactionScaleAnimation(
    play: Boolean,
    scale: Animatable<Float, AnimationVector1D>,
) {
    if (play) scale.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 400f))
}
