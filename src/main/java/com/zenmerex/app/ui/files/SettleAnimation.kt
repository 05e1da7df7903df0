/*
 * Animates the pull offset back to zero and suspends until the animation ends.
 */
package com.zenmerex.app.ui.files

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun settlePull(pull: Animatable<Float, AnimationVector1D>) {
    pull.animateTo(0f)
}
