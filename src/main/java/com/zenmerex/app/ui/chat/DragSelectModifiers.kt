package com.zenmerex.app.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import kotlin.math.abs

/**
 * Remembers the drag-to-select state of a list. The callbacks are read through
 * [rememberUpdatedState], so the state keeps seeing the latest ones; it is only
 * recreated when [list] changes.
 */
@Composable
fun rememberDragSelect(
    list: LazyListState,
    order: () -> List<String>,
    selecting: () -> Set<String>,
    onChange: (Set<String>) -> Unit,
): DragSelect {
    val scope = rememberCoroutineScope()
    val currentOrder by rememberUpdatedState(order)
    val currentSelecting by rememberUpdatedState(selecting)
    val currentOnChange by rememberUpdatedState(onChange)
    return remember(list) {
        DragSelect(list, scope, { currentOrder() }, { currentSelecting() }, { currentOnChange(it) })
    }
}

/**
 * Follows the pointer of a running drag selection over the whole list: moves
 * extend the selection, releasing the pointer ends it. Events are read in the
 * `Initial` pass so the list does not act on them first.
 */
fun Modifier.dragSelectList(state: DragSelect): Modifier =
    onGloballyPositioned { state.placedList(it) }
        .pointerInput(state) {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    // Without a running selection, events pass through unconsumed, so the list
                    // scrolls and rows react as usual.
                    val id = state.pointer ?: continue
                    val change = event.changes.firstOrNull { it.id == id } ?: continue
                    if (!change.pressed) {
                        // The release is consumed so nothing beneath treats the end of a selection
                        // as a click.
                        change.consume()
                        state.end()
                    } else {
                        change.consume()
                        // The position is converted to window coordinates. If the list node is not
                        // attached, the local position is used as is.
                        val window = state.listAt?.takeIf { it.isAttached }?.localToWindow(change.position)
                            ?: change.position
                        state.move(window.y)
                    }
                }
            }
        }

/** Records every new press on a message body, so rows can tell them apart from presses elsewhere. */
fun Modifier.messageBody(): Modifier =
    pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                for (change in event.changes) {
                    // Only the first frame of a press is recorded. Held or moving pointers are
                    // skipped.
                    if (change.pressed && !change.previousPressed) {
                        MessagePresses.took(change)
                    }
                }
            }
        }
    }

// Window Y of a point local to the tracked node; the point itself when the node isn't attached.
internal fun NodePlace.windowY(local: Offset): Float =
    (at?.takeIf { it.isAttached }?.localToWindow(local) ?: local).y

/**
 * Tracks a row's position for the selection and, when [enabled], starts a
 * selection once a primary mouse button drags vertically past the touch slop
 * from a press outside the message body.
 */
fun Modifier.dragSelectRow(state: DragSelect, key: String, enabled: Boolean): Modifier = composed {
    val place = remember { NodePlace() }
    DisposableEffect(state, key) {
        // The state drops this row when it leaves composition or its key changes.
        onDispose { state.gone(key) }
    }
    onGloballyPositioned {
        place.at = it
        state.placed(key, it)
    }.then(
        if (!enabled) {
            Modifier
        } else {
            Modifier.pointerInput(state, key) {
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = true)
                    // Touch and pen presses, and presses inside a message body, are left to other
                    // handlers.
                    if (down.type != PointerType.Mouse || MessagePresses.inside(down)) return@awaitEachGesture
                    var dy = 0f
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { it.id == down.id }
                        // A release, a lost pointer or letting go of the primary button abandons
                        // the gesture without selecting.
                        if (change == null || !change.pressed || !event.buttons.isPrimaryPressed) {
                            return@awaitEachGesture
                        }
                        // Only vertical travel counts and its sign is kept. Moving +5 then -3
                        // leaves dy at 2, still under a slop of, say, 8.
                        dy += change.position.y - change.previousPosition.y
                        if (abs(dy) > viewConfiguration.touchSlop) {
                            change.consume()
                            state.start(key, down.id)
                            // The first move is applied right away, so the starting row is
                            // selected before the list-level handler takes over.
                            state.move(place.windowY(change.position))
                            return@awaitEachGesture
                        }
                    }
                }
            }
        }
    )
}

/**
 * A selection handle: releasing without moving past the touch slop calls
 * [onTap], dragging vertically past it starts a selection at [key].
 */
fun Modifier.dragSelectHandle(state: DragSelect, key: String, onTap: () -> Unit): Modifier = composed {
    val place = remember { NodePlace() }
    val tap by rememberUpdatedState(onTap)
    onGloballyPositioned { place.at = it }
        .pointerInput(state, key) {
            awaitEachGesture {
                // The press is taken even if already consumed, then consumed so the row and the
                // list do not start their own gestures.
                val down = awaitFirstDown(requireUnconsumed = false)
                down.consume()
                var dy = 0f
                while (true) {
                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                        ?: return@awaitEachGesture
                    if (!change.pressed) {
                        // The tap fires on any release within the slop, even if the pointer
                        // drifted sideways off the handle.
                        tap()
                        return@awaitEachGesture
                    }
                    dy += change.position.y - change.previousPosition.y
                    // Moves under the slop are consumed too, so the list does not scroll while the
                    // choice between tap and drag is open.
                    change.consume()
                    if (abs(dy) > viewConfiguration.touchSlop) {
                        state.start(key, down.id)
                        state.move(place.windowY(change.position))
                        return@awaitEachGesture
                    }
                }
            }
        }
}
