/*
 * Runs one pointer gesture on the crop preview, from the first press until every pointer lifts or
 * another handler consumes a change. The first press picks between resizing the frame and panning
 * the photo. Once a second finger lands, the handle is dropped for good, so later single-finger
 * moves pan.
 */
package com.zenmerex.app.ui.common

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

import com.attafitamim.krop.core.crop.DragHandle

/** Один жест на превью: с узла рамки меняется её размер, иначе сдвигается фото; двумя пальцами — масштаб. */
internal suspend fun AwaitPointerEventScope.avatarCropPreviewDrag(
    viewport: AvatarCropViewport,
    padding: Float,
) {
    val downEvent = awaitFirstDown(requireUnconsumed = false)
    // A null handle means the press missed the frame, so single-finger moves pan instead of
    // resizing.
    var handle: DragHandle? = viewport.beginResize(downEvent.position, padding)
    var event = awaitPointerEvent()
    while (true) {
        val pressed = event.changes.count { it.pressed }
        if (event.changes.any { it.isConsumed }) return
        when {
            pressed > 1 -> {
                handle = null
                // zoomStart gets the centroid of the previous positions and zoom gets the current
                // one, both recomputed on every event.
                val start = event.calculateCentroid(useCurrent = false)
                val center = event.calculateCentroid(useCurrent = true)
                viewport.zoomStart(start)
                viewport.zoom(event.calculateZoom(), center)
            }
            pressed == 1 -> {
                val position = event.changes.first { it.pressed }.position
                if (handle != null) {
                    viewport.resize(handle, position)
                } else {
                    viewport.pan(event.calculatePan())
                }
            }
        }
        // Only moved changes are consumed, so a still press stays visible to other handlers.
        event.changes.filter { it.positionChanged() }.forEach { it.consume() }
        if (event.changes.none { it.pressed }) return
        event = awaitPointerEvent()
    }
}
