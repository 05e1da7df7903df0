/*
 * Turns mouse-wheel scrolling into zoom. The handler class opens an event scope and runs the wheel
 * loop. For each Scroll event with a nonzero vertical delta, the loop cancels any running
 * double-tap animation. It then calls zoomTo with the current scale times wheelZoom's factor,
 * anchored at the pointer position.
 */
package com.zenmerex.app.ui.files

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.zenmerex.app.ui.common.wheelZoom

import kotlinx.coroutines.Job

internal class ZoomableImageWheelInputHandler(
    private val tapZoom: MutableState<Job?>,
    private val scale: MutableFloatState,
    private val onZoom: (Boolean) -> Unit,
    private val offsetState: MutableState<Offset>,
    private val turn: Int,
    private val bitmap: ImageBitmap,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The wheel loop never returns, so this block runs until the pointer input coroutine is
        // cancelled.
        awaitPointerEventScope {
            zoomableImageWheelHandler(tapZoom, scale, onZoom, offsetState, turn, bitmap)
        }
    }
}

internal suspend fun AwaitPointerEventScope.zoomableImageWheelHandler(
    tapZoom: MutableState<Job?>,
    scale: MutableFloatState,
    onZoom: (Boolean) -> Unit,
    offsetState: MutableState<Offset>,
    turn: Int,
    bitmap: ImageBitmap,
) {
    while (true) {
        val event = awaitPointerEvent()
        // Events with no changes, or with only horizontal scroll, are ignored.
        if (
            event.type == PointerEventType.Scroll &&
            event.changes.firstOrNull()?.scrollDelta?.y?.let { it != 0f } == true
        ) {
            // A wheel tick stops any running double-tap animation so that animation cannot
            // overwrite the new scale.
            tapZoom.value?.cancel()
            zoomTo(
                onZoom, offsetState, scale, turn, bitmap, size,
                scale.floatValue * wheelZoom(event.changes.first().scrollDelta.y),
                event.changes.first().position,
            )
            // All changes are consumed so handlers that check consumption do not also scroll.
            event.changes.forEach { it.consume() }
        }
    }
}
