package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

/** Moves the floating unit to [target]. Animates when the placement is already
 *  known and the unit isn't being dragged; otherwise snaps there and marks the
 *  placement known once the unit's size has been measured. */
internal suspend fun settleFloatingUnit(
    moved: Animatable<IntOffset, AnimationVector2D>,
    target: IntOffset,
    dragging: MutableState<Boolean>,
    known: MutableState<Boolean>,
    size: MutableState<IntSize>,
) {
    // Snapping while dragging keeps the unit under the finger; an animation would lag behind it.
    if (!dragging.value && known.value) {
        moved.animateTo(target, tween(220))
    } else {
        moved.snapTo(target)
        // While the size is still zero, placement stays unknown, so the next settle snaps again
        // instead of animating.
        known.value = size.value != IntSize.Zero
    }
}
