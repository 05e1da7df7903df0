/*
 * Turns scroll-wheel and multi-finger pinch events into zoom changes on a RoundCamera and calls
 * onZoom after each change. It reads events in the Initial pass, so it sees them before child
 * handlers, and it consumes the events it acts on.
 */
package com.zenmerex.app.ui.video

import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/** 兩指捏合／滾輪縮放（[RoundCamera.zoomTo]）；maxZoom ≤ 1 的鏡頭不處理。 */
internal suspend fun AwaitPointerEventScope.handleZoomGestures(camera: RoundCamera, onZoom: () -> Unit) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Events are still awaited but skipped, so nothing is consumed for such cameras.
        if (camera.maxZoom <= 1f) continue
        if (event.type == PointerEventType.Scroll) {
            val delta = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
            if (delta != 0f) {
                // A negative y (scroll up) multiplies zoom by 1.12 and a positive y divides by it;
                // for example, 2.0 becomes 2.24 or about 1.79.
                camera.zoomTo(camera.zoom * if (delta < 0f) 1.12f else 1f / 1.12f)
                onZoom()
                event.changes.forEach { it.consume() }
            }
        } else {
            // Single-finger events are left unconsumed, so taps and drags pass through.
            val n = event.changes.count { it.pressed }
            if (n >= 2) {
                val k = event.calculateZoom()
                if (k != 1f) {
                    camera.zoomTo(camera.zoom * k)
                    onZoom()
                }
                // Consumed even when the factor is 1, so children don't react to a two-finger
                // touch.
                event.changes.forEach { it.consume() }
            }
        }
    }
}
