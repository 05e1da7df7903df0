/*
 * Turns a vertical touch gesture into swipe callbacks. Once slop is crossed, each vertical delta
 * goes to onDrag while a velocity tracker records the running offset. onDragEnd then receives the
 * resulting y velocity.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitVerticalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker

private suspend fun AwaitPointerEventScope.composerSwipeDrag(
    swipe: ComposerSwipe,
    velocity: VelocityTracker,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    if (!swipe.canSwipe()) return
    var total = 0f
    velocity.resetTracking()
    // The tracker sees only the running y total, starting at 0, so the velocity reflects vertical
    // movement alone.
    velocity.addPosition(down.uptimeMillis, Offset(0f, total))
    var overSlop = 0f
    val start = awaitVerticalTouchSlopOrCancellation(down.id) { c, over ->
        c.consume()
        overSlop = over
    } ?: return
    // Checked again after slop; returning here skips onDragEnd, since no drag was reported yet.
    if (!swipe.canSwipe()) return
    total += overSlop
    velocity.addPosition(start.uptimeMillis, Offset(0f, total))
    swipe.onDrag(overSlop)
    val ended = verticalDrag(start.id) { c ->
        val dy = c.positionChange().y
        total += dy
        velocity.addPosition(c.uptimeMillis, Offset(0f, total))
        c.consume()
        swipe.onDrag(dy)
    }
    // verticalDrag returns false on cancellation, so a cancelled drag ends with zero velocity.
    swipe.onDragEnd(if (ended) velocity.calculateVelocity().y else 0f)
}
