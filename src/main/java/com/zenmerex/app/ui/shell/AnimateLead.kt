/*
 * Springs one lead value toward 1 for the chosen index and 0 for any other.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun animateLead(a: Animatable<Float, AnimationVector1D>, index: Int, chosen: Int) {
    a.animateTo(if (index == chosen) 1f else 0f, LEAD_SPRING)
}
