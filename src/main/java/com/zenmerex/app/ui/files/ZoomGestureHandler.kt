package com.zenmerex.app.ui.files

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import kotlinx.coroutines.Job

/**
 * Pinch-to-zoom and pan for the viewer, run once per gesture. Pans are mapped
 * back through the image's quarter turn.
 */
internal suspend fun PointerInputScope.zoomGestureBody(
    scale: MutableFloatState,
    tapZoom: MutableState<Job?>,
    onZoom: (Boolean) -> Unit,
    offset: MutableState<Offset>,
    turn: Int,
    b: ImageBitmap,
) {
    // Runs once per gesture; everything below is local to one pinch or drag.
    awaitEachGesture {
        // Starts even if another handler already consumed the down, so a tap detector cannot block
        // the pinch.
        awaitFirstDown(requireUnconsumed = false)
        // Local running scale, so each event multiplies onto the last: 1.5 × 1.2 gives 1.8.
        var packedScale = scale.floatValue
        do {
            val event = awaitPointerEvent()
            val zoom = event.calculateZoom()
            // The canvas is drawn with the zoom at the *turned* image's scale
            // (rotation swaps the fit axis), so a pan has to come back through
            // the rotation or it would drag the wrong way after a turn.
            val pan = event.calculatePan().rotateWithExif(b, turn)
            // Any running tap-zoom animation stops on the first event so it does not fight the
            // fingers.
            tapZoom.value?.cancel()
            tapZoom.value = null
            // Pinching below fit stops at 1; beyond ZOOM_MAX it stays at ZOOM_MAX.
            val next = (packedScale * zoom).coerceIn(1f, ZOOM_MAX)
            if (next != packedScale) {
                packedScale = next
                scale.floatValue = next
                // Back at fit, the image recentres.
                if (next == 1f) offset.value = Offset.Zero
            }
            // Only a pinched image pans.
            if (packedScale > 1f && pan != Offset.Zero) {
                offset.value = offset.value + pan
            }
            // Moved pointers are consumed so outer handlers do not also scroll or drag.
            event.changes.forEach { if (it.positionChanged()) it.consume() }
            val up = event.changes.none { it.pressed }
        } while (!up)

        // Zoom state is reported once, at release.
        onZoom(packedScale > 1f)
        if (packedScale == 1f) {
            offset.value = Offset.Zero
        } else {
            // Offset is clamped only at release, not during the drag.
            offset.value = offset.value.clampedTo(packedScale, b, turn)
        }
    }
}
