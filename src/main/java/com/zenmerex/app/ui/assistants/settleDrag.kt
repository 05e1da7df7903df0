/*
 * Animates the drag offset back to zero with the default spec and suspends until the animation is
 * done.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun settleDrag(drag: Animatable<Float, AnimationVector1D>) {
    drag.animateTo(0f)
}
