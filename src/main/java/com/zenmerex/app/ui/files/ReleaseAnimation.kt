package com.zenmerex.app.ui.files

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import kotlin.math.abs

/**
 * End of a dismiss drag: past [far] the viewer is closed, otherwise the image
 * springs back to rest.
 */
internal suspend fun releasePull(
    pull: Animatable<Float, AnimationVector1D>,
    far: Float,
    away: State<(() -> Unit)?>,
) {
    // Direction does not matter: a pull past far either way closes.
    if (abs(pull.value) > far) away.value?.invoke()
    else pull.animateTo(0f)
}
