/*
 * Watches mouse moves in the initial pass. Each time the pointer ends up more than 6 px from the
 * last counted spot, it sets shown to true and bumps moved. Touch and other event types are
 * skipped.
 */
package com.zenmerex.app.ui.files

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType

internal suspend fun AwaitPointerEventScope.trackMouseMovement(shown: MutableState<Boolean>, moved: MutableIntState) {
    var last: Offset? = null
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull() ?: continue
        if (event.type != PointerEventType.Move || change.type != PointerType.Mouse) continue
        val at = change.position
        // A tolerance, not any movement, so small jitter at rest does not count as moving
        if (last == null || (at - last).getDistance() > 6f) {
            // The first move only records a starting point and counts nothing.
            last?.let { shown.value = true; moved.intValue++ }
            last = at
        }
    }
}
