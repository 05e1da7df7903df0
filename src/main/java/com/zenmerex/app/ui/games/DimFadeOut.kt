/*
 * Fades the table dim back to 0 over 200 ms at a constant rate, suspending until it finishes.
 */
package com.zenmerex.app.ui.games

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

internal suspend fun DimFadeOut(dim: Animatable<Float, AnimationVector1D>) {
    // Target 0f reverses the 1f that both entrance sequences animate the dim to.
    dim.animateTo(0f, tween(200, easing = LinearEasing))
}
