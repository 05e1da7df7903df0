/*
 * Dismisses when the released offset is above 160, such as 200; otherwise it animates back to
 * zero, so exactly 160 springs back.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun settleOrDismiss(drag: Animatable<Float, AnimationVector1D>, onDismiss: () -> Unit) {
    if (drag.value > 160f) onDismiss() else drag.animateTo(0f)
}
