/*
 * Snaps the drag offset by dy without animation and clamps it at zero, so 10 plus -30 gives 0.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun dragBy(drag: Animatable<Float, AnimationVector1D>, dy: Float) {
    drag.snapTo((drag.value + dy).coerceAtLeast(0f))
}
