/*
 * When play is true, springs the scale toward 1 with a low-damping, bouncy spring; otherwise
 * leaves it unchanged.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

private suspend fun animateBubbleScale(play: Boolean, scale: Animatable<Float, AnimationVector1D>) {
    if (play) scale.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 400f))
}
