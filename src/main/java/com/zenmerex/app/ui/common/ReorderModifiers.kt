package com.zenmerex.app.ui.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/** How far a mouse must travel before a press becomes a reorder. */
val REORDER_MOUSE_SLOP = 10.dp

/**
 * Remembers the drag-to-reorder state for a fixed set of identified rows.
 *
 * The state is recreated when [horizontal] or [gap] change; it always reports
 * to the latest [onMove].
 *
 * `K` must be the key the caller already uses for `items`, so the reported order
 * is apples with apples.
 */
@Composable
fun <K> rememberReorderState(
    horizontal: Boolean,
    gap: Float,
    onMove: (List<K>) -> Unit,
): ReorderState<K> {
    val scope = rememberCoroutineScope()
    // onMove is left out of the keys, so a new lambda on each recomposition does not throw away
    // the state in the middle of a drag.
    val state = remember(scope, horizontal, gap) { ReorderState<K>(scope, horizontal, gap, onMove) }
    state.onMove = onMove
    return state
}

/**
 * Place the item for [key] by its position in the projected order and let it
 * lift while it is the one being dragged.
 */
@Composable
fun <K> Modifier.reorderItem(
    state: ReorderState<K>,
    key: K,
    shape: Shape = RectangleShape,
): Modifier {
    val dragged = state.dragged == key
    // A row that is settling keeps the raised zIndex and its live offset, so neighbours do not
    // draw over it.
    val active = dragged || state.settling == key
    // An active row sits at its live offset; every other row eases into its shift.
    val shift = animatedShift(target = if (active) 0f else state.offsetOf(key), reset = state.shown)
    return this
        .onSizeChanged { size ->
            state.sizes[key] = (if (state.horizontal) size.width else size.height).toFloat()
            state.across[key] = (if (state.horizontal) size.height else size.width).toFloat()
        }
        .onGloballyPositioned { coordinates ->
            val bounds = coordinates.boundsInRoot()
            // The row's span across the list axis, in root coordinates.
            state.bands[key] = if (state.horizontal) bounds.top..bounds.bottom else bounds.left..bounds.right
        }
        .zIndex(if (active) 1f else 0f)
        .graphicsLayer {
            // The active row takes its live offset directly, without the 180 ms ease, so it stays
            // under the pointer.
            val at = if (active) state.offsetOf(key) else shift
            if (state.horizontal) translationX = at else translationY = at
            if (dragged) {
                scaleX = 1.04f
                scaleY = 1.04f
                shadowElevation = 8.dp.toPx()
                this.shape = shape
            }
        }
}

/**
 * How far a pointer must travel before a press becomes a reorder.
 *
 * A mouse uses [REORDER_MOUSE_SLOP]; any other pointer uses the platform's
 * touch slop.
 */
fun dragSlop(type: PointerType, touchSlop: Float, density: Density): Float =
    if (type == PointerType.Mouse) with(density) { REORDER_MOUSE_SLOP.toPx() } else touchSlop

/**
 * The draggable handle for [key]: a grip the row is grabbed by.
 *
 * A press turns into a reorder once the pointer's summed travel exceeds the
 * slop from [dragSlop].
 *
 * [onClick] runs on a plain tap when [consumeDown] is set, and when a drag is
 * released over the row's own slot inside the list.
 *
 * [consumeDown] consumes the press itself, so nothing beneath the handle
 * receives it.
 */
fun <K> Modifier.reorderHandle(
    state: ReorderState<K>,
    key: K,
    consumeDown: Boolean = false,
    onClick: (() -> Unit)? = null,
): Modifier = composed {
    // Taps reach the latest onClick without restarting the gesture.
    val click = rememberUpdatedState(onClick)
    onGloballyPositioned { coordinates ->
        val p = coordinates.positionInRoot()
        state.handles[key] = if (state.horizontal) p.y else p.x
    }.pointerInput(state, key, consumeDown) {
        awaitEachGesture {
            // A press already consumed by something else still counts, so the handle works inside
            // a clickable row.
            val down = awaitFirstDown(requireUnconsumed = false)
            // A mouse gesture starts only with the primary button.
            if (down.type == PointerType.Mouse && !currentEvent.buttons.isPrimaryPressed) return@awaitEachGesture
            if (consumeDown) down.consume()
            val slop = dragSlop(down.type, viewConfiguration.touchSlop, this)
            // Slop applies to the summed travel, not to per-event deltas.
            var travel = Offset.Zero
            var isDrag = false
            while (true) {
                val event = awaitPointerEvent()
                // The pressed pointer has left the event stream, so the gesture ends and any drag
                // in progress is cancelled instead of completed.
                val change = event.changes.firstOrNull { it.id == down.id } ?: run {
                    if (isDrag) state.cancel()
                    return@awaitEachGesture
                }
                if (!change.pressed) {
                    if (isDrag) {
                        change.consume()
                        // A drag released over its own slot inside the list counts as a click.
                        val combines = !state.outside && state.target() == state.shown.indexOf(key)
                        state.end()
                        if (combines) click.value?.invoke()
                    } else if (consumeDown) {
                        change.consume()
                        click.value?.invoke()
                    }
                    break
                }
                val delta = change.position - change.previousPosition
                if (!isDrag) {
                    travel += delta
                    // Slop is checked against the summed travel, so slow movement still counts:
                    // with a slop of 8 px, two 5 px moves give 10 px and start the drag, though
                    // neither move alone passes the slop.
                    if (travel.getDistance() > slop) {
                        state.start(key)
                        change.consume()
                        // Apply the whole travel so far.
                        if (state.horizontal) state.drag(travel.x, travel.y) else state.drag(travel.y, travel.x)
                        state.pointer(key, if (state.horizontal) change.position.y else change.position.x)
                        isDrag = true
                    }
                } else if (state.dragged == key) {
                    change.consume()
                    // Follow the pointer's travel since the previous event.
                    if (state.horizontal) state.drag(delta.x, delta.y) else state.drag(delta.y, delta.x)
                    state.pointer(key, if (state.horizontal) change.position.y else change.position.x)
                }
            }
        }
    }
}

/** Focus plus Escape to cancel an ongoing drag. */
fun <K> Modifier.reorderKeys(state: ReorderState<K>): Modifier =
    this.focusRequester(state.focus)
        .onPreviewKeyEvent { event ->
            if (event.type == KeyEventType.KeyDown && event.key == Key.Escape && state.dragged != null) {
                // Returning true keeps Escape from reaching other handlers.
                state.cancel()
                true
            } else false
        }
        .focusable()

/** Animate towards [target], starting over from [target] when [reset] changes. */
@Composable
fun animatedShift(target: Float, reset: Any?): Float {
    val shift = remember(reset) { Animatable(target) }
    val state = rememberUpdatedState(target)
    // Keying on shift relaunches the animation when reset swaps in a fresh Animatable. Keying on
    // target restarts it from the current value on each new target.
    LaunchedEffect(shift, target) {
        shift.animateTo(state.value, tween(180, easing = FastOutSlowInEasing))
    }
    return shift.value
}
