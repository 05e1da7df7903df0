package com.zenmerex.app.ui.assistants

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun assistantDragHandler(
    scope: CoroutineScope,
    drag: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit,
    atTop: () -> Boolean,
) = PointerInputEventHandler {
    // A release beyond 160 px dismisses; a cancelled gesture only settles back to 0.
    detectVerticalDragGestures(
        onDragEnd = { scope.launch { settleOrDismiss(drag, onDismiss) } },
        onDragCancel = { scope.launch { settleDrag(drag) } },
    ) { change, dragAmount ->
        // Consume the drag only while the list is at the top; otherwise it is
        // left to the list's own scroll.
        if (atTop() && (dragAmount > 0f || drag.value > 0f)) {
            // Upward moves are also consumed while the offset is above 0, so it shrinks back
            // before the list scrolls.
            change.consume()
            scope.launch { dragBy(drag, dragAmount) }
        }
    }
}
