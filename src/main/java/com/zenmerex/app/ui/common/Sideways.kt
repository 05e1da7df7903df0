package com.zenmerex.app.ui.common

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.abs

/** Переводит колесо и перетаскивание мышью в боковую прокрутку с затуханием по краям. */
fun Modifier.sideways(state: ScrollState, drag: Boolean = true) =
    fadingEdges(state).wheelSideways(state).then(if (drag) Modifier.mouseDragSideways(state) else Modifier).horizontalScroll(state)

/** Для ленивого ряда: он прокручивается сам, поэтому без horizontalScroll. */
fun Modifier.sideways(state: LazyListState, drag: Boolean = true) =
    fadingEdges(state).wheelSideways(state).then(if (drag) Modifier.mouseDragSideways(state) else Modifier)

// Перетаскивание мышью с зажатой основной кнопкой двигает ряд вбок.
// Если указатель ушёл по вертикали дальше порога раньше, чем по горизонтали,
// жест не трогается и достаётся остальным.
fun Modifier.mouseDragSideways(state: ScrollableState) = pointerInput(state) {
    awaitEachGesture {
        // The Initial pass sees the press before the children do, and requireUnconsumed = false
        // keeps tracking even if a child already took the down.
        val taken = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // Only a mouse with the primary button drags here. Touch is left to the row's own
        // scrolling.
        if (taken.type != PointerType.Mouse || !currentEvent.buttons.isPrimaryPressed) return@awaitEachGesture
        val slop = viewConfiguration.touchSlop
        var dragging = false
        while (true) {
            val change = awaitPointerEvent(PointerEventPass.Initial)
                .changes.firstOrNull { it.id == taken.id } ?: break
            if (!change.pressed) {
                // Жест понят: кадр, на котором он кончился, больше никому.
                if (dragging) change.consume()
                break
            }
            if (!dragging) {
                val total = change.position - taken.position
                when {
                    // Horizontal travel must pass the slop and beat vertical travel. With slop 8,
                    // a total of (12, 5) starts a drag and (5, 12) gives the gesture up.
                    abs(total.x) > slop && abs(total.x) > abs(total.y) -> {
                        dragging = true
                        // Первый шаг уходит вместе с узнаванием жеста.
                        state.dispatchRawDelta(-(change.position.x - change.previousPosition.x))
                        change.consume()
                    }
                    abs(total.y) > slop -> break
                }
            } else {
                state.dispatchRawDelta(-(change.position.x - change.previousPosition.x))
                // Consuming each step keeps children from treating the drag as their own move.
                change.consume()
            }
        }
    }
}
