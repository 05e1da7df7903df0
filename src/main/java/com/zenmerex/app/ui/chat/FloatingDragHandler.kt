/*
 * Handles drag gestures on the floating unit by sharing caller-owned state. When a drag starts,
 * `at` is moved to where the unit currently stands and `dragging` is set. Each move consumes the
 * event and rebuilds `at` from the current spot plus the drag delta, using the unit size and the
 * area size. Both end and cancel hand every piece of state to putDown.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.PillWay
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.assistants.PresencePoint
import com.zenmerex.app.core.assistants.PresenceStand
import com.zenmerex.app.core.assistants.standing

/** Drag handling for the floating unit: follows the finger and puts the unit
 *  down when the drag ends or is cancelled. */
@Suppress("LongParameterList")
internal class FloatingDragHandler(
    private val at: MutableState<PresencePoint>,
    private val layoutNow: State<PresenceLayout>,
    private val wayNow: State<PillWay>,
    private val standNow: State<PresenceStand>,
    private val dragging: MutableState<Boolean>,
    private val area: IntSize,
    private val prefs: AppPrefs,
    private val slot: String,
    private val size: MutableState<IntSize>,
    private val put: MutableState<PresencePoint>,
) : PointerInputEventHandler {

    /**
     * Runs while the pointer input is attached. detectDragGestures keeps looping over gestures, so
     * each drag passes through start, then moves, then end or cancel.
     */
    override suspend fun PointerInputScope.invoke() {
        // Each move adds its delta to the current spot, for example (100, 40) plus (5, −3) gives
        // PresencePoint.of(105, 37, …). End and cancel share one path, so an interrupted drag is
        // put down like a finished one.
        detectDragGestures(
            onDragStart = {
                // Start the drag from where the unit currently stands.
                val stood = standing(at.value, layoutNow.value, wayNow.value, standNow.value)
                at.value = stood
                dragging.value = true
            },
            onDragEnd = {
                putDown(area, prefs, slot, at, layoutNow, wayNow, size, standNow, put, dragging)
            },
            onDragCancel = {
                putDown(area, prefs, slot, at, layoutNow, wayNow, size, standNow, put, dragging)
            },
            onDrag = { change, d ->
                change.consume()
                val now = spot(area, size, at.value)
                val areaWidth = area.width
                val areaHeight = area.height

                // Nothing to place against until the area has a size.
                if (areaWidth <= 0 || areaHeight <= 0) return@detectDragGestures
                at.value = PresencePoint.of(now.x + d.x, now.y + d.y, size.value.width, size.value.height, areaWidth, areaHeight)
            },
        )
    }
}
