/*
 * Builds a pointer handler that dismisses the toast by setting the shown list to null when a drag
 * moves down far enough.
 */
package com.zenmerex.app.ui.achievements

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

import com.zenmerex.app.core.achievements.Earned

/** Drag the toast down to dismiss it. */
fun toastDismissGesture(
    shown: MutableState<List<Earned>?>,
): PointerInputEventHandler = PointerInputEventHandler {
    // Each drag step is checked alone: a step must exceed 8 pixels downward, so slow drags and
    // upward (negative) drags never dismiss.
    detectVerticalDragGestures { _, dragAmount ->
        if (dragAmount > 8f) shown.value = null
    }
}
