/*
 * Like animateLead but with TRAIL_SPRING: the chosen index goes to 1, others to 0.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun animateTrail(a: Animatable<Float, AnimationVector1D>, index: Int, chosen: Int) {
    a.animateTo(if (index == chosen) 1f else 0f, TRAIL_SPRING)
}
