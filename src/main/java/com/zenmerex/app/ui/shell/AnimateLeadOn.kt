/*
 * Springs a lead value to 1 unconditionally, with the same spring animateLead uses.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun animateLeadOn(a: Animatable<Float, AnimationVector1D>) {
    a.animateTo(1f, LEAD_SPRING)
}
