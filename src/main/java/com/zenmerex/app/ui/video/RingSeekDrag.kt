package com.zenmerex.app.ui.video

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.NowState

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Scrub the video by dragging the ring's playhead.
 *
 * The press is read in the Initial pass and claimed only when it lands on the playhead itself;
 * anything else is left to whatever is underneath.
 */
private suspend fun AwaitPointerEventScope.ringSeekDrag(
    inset: Dp,
    onDrag: (Float?) -> Unit,
    s: NowState,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val radius = (minOf(size.width, size.height) / 2f) - inset.toPx()
    // Progress 0 sits at twelve o'clock and runs clockwise, because screen y grows downward;
    // progress 0.25 gives angle 0, the right edge.
    val angle = ((NowPlaying.state.value?.progress ?: 0f).coerceIn(0f, 1f) * 360f - 90f) * PI.toFloat() / 180f
    val playhead = Offset(
        x = (size.width / 2f) + radius * cos(angle),
        y = (size.height / 2f) + radius * sin(angle),
    )
    // Only the playhead is draggable; anywhere else belongs to whatever is underneath.
    if ((down.position - playhead).getDistance() > 36.dp.toPx()) return

    // While dragging, only onDrag hears the fraction; the seek waits for the release.
    var target: Float? = null
    // Distance moved before the press counts as a drag.
    var travel = 0f
    try {
        do {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // If the pointer drops out of the event, the gesture ends as a release would.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break

            if (!change.pressed) {
                // The release is consumed only after a drag, so a plain tap still reaches what is
                // underneath.
                if (target != null) change.consume()
                break
            }
            if (target == null) {
                travel += (change.position - change.previousPosition).getDistance()
                if (travel > viewConfiguration.touchSlop) {
                    // Past the touch slop the press becomes a drag.
                    change.consume()
                    target = ::ringPart.invoke(change.position, size.width.toFloat(), size.height.toFloat())
                    onDrag(target)
                }
            } else {
                change.consume()
                target = ::ringPart.invoke(change.position, size.width.toFloat(), size.height.toFloat())
                onDrag(target)
            }
        } while (true)
        // Seeks once, on release: fraction 0.5 of 120000 ms seeks to 60000.
        target?.let { NowPlaying.seekTo((it * s.durationMs).toLong()) }
    } finally {
        // Runs even on cancellation, so the drag preview is always cleared.
        onDrag(null)
    }
}
