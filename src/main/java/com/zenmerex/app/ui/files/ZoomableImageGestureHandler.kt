/*
 * Handles one touch gesture of pinch and pan on the zoomable image, from the first down until
 * every pointer is lifted. Each event with two or more fingers down, or with the image already
 * zoomed past 1, becomes a zoomTo call. That call is built from the pinch zoom factor and the
 * previous and current centroids.
 */
package com.zenmerex.app.ui.files

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

import kotlinx.coroutines.Job

internal suspend fun AwaitPointerEventScope.zoomableImageGestureHandler(
    scale: MutableFloatState,
    tapZoom: MutableState<Job?>,
    onZoom: (Boolean) -> Unit,
    offsetState: MutableState<Offset>,
    turn: Int,
    bitmap: ImageBitmap,
) {
    // Only consume pan/pinch once the image is zoomed in (or a second finger
    // joins). At fit scale a single-finger drag is left unconsumed.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        val fingers = event.changes.count { it.pressed }
        if (fingers >= 2 || scale.floatValue > 1f) {
            // Stops an in-flight double-tap animation so it does not keep writing scale while the
            // fingers move the image.
            tapZoom.value?.cancel()
            val pan = event.calculateCentroid(useCurrent = false)
            val curr = event.calculateCentroid(useCurrent = true)
            // calculateCentroid gives Unspecified when no pointer is pressed, as on the event
            // where the last finger lifts, so that event is skipped.
            if (pan.isSpecified && curr.isSpecified) {
                // Example: at scale 2 with a calculateZoom of 1.2, the requested scale is 2.4.
                zoomTo(
                    onZoom, offsetState, scale, turn, bitmap, size,
                    scale.floatValue * event.calculateZoom(), pan, curr,
                )
            }
            // Only moved pointers are consumed, so handlers that check consumption skip this drag.
            event.changes.forEach { if (it.positionChanged()) it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
