/*
 * Pulses the chosen bump value above 1, then back.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

private suspend fun animateBump(motion: CapsuleMotion, chosen: Int) {
    val a = motion.bump[chosen]
    a.animateTo(1.16f, tween(90))
    // Low damping makes it overshoot and wobble before settling at 1.
    a.animateTo(1f, spring(dampingRatio = 0.42f, stiffness = 520f))
}
