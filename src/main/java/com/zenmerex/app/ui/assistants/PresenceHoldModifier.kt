package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Fires [PresenceHold.onStart] after a press has been held (no slop-sized drag) for [PresenceHold.HOLD_MS],
 * then consumes the pointer events until every pointer is up and fires [PresenceHold.onEnd]. A
 * right-button press is never a hold.
 */
fun Modifier.presenceHold(hold: PresenceHold?): Modifier =
    if (hold == null) this else pointerInput(hold) {
        awaitEachGesture {
            // Counts the press even when a child already consumed the down.
            val first = awaitFirstDown(requireUnconsumed = false)
            // A right-button press is never a hold.
            if (currentEvent.buttons.isSecondaryPressed) return@awaitEachGesture
            // Null means the window ran out with the pointer still down and within slop; lift,
            // loss or drag returns true.
            val becameSwipe = withTimeoutOrNull(PresenceHold.HOLD_MS) {
                while (true) {
                    // Initial pass sees each change before children do.
                    val move = awaitPointerEvent(PointerEventPass.Initial).changes
                        .firstOrNull { it.id == first.id } ?: break
                    if (!move.pressed) break
                    if ((move.position - first.position).getDistance() > viewConfiguration.touchSlop) break
                }
                true
            }
            // When onStart declines, nothing is consumed and the press stays with other handlers.
            if (becameSwipe != null || !hold.onStart()) return@awaitEachGesture
            hold.progress = 1f
            // Only the press that took the hold gets here: consume its events through release, and
            // fire onEnd even when the gesture is cancelled.
            try {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    // Consumed on the Initial pass so children see this held press as already
                    // taken.
                    event.changes.forEach { it.consume() }
                    if (event.changes.none { it.pressed }) break
                }
            } finally {
                hold.progress = 0f
                hold.onEnd()
            }
        }
    }
