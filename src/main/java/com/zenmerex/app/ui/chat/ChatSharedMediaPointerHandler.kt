/*
 * Turns a horizontal swipe into a tab change: drag deltas are summed per gesture and, on release,
 * the sum picks a neighbouring SharedMediaTab entry, which is shown through state.show launched on
 * scope.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SharedMediaTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatSharedMediaPointerHandler(
    private val state: SharedMediaViewState,
    private val scope: CoroutineScope,
    private val before: (@Composable () -> Unit)?,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
                var dragTotal = 0f // accumulated horizontal drag of the current gesture

                // The offset is -1, 0 or +1; getOrNull makes a step past either end null, so
                // swiping right on the first tab or left on the last does nothing, and a zero
                // offset is dropped by the target != state.tab check.
                detectHorizontalDragGestures(onDragStart = { dragTotal = 0f }, onDragEnd = {
                    // dragTotal<0 == swiped toward the next tab;
                    // drags within ±56dp switch nothing.
                    val threshold = 56.dp.toPx()
                    val target = SharedMediaTab.entries.getOrNull(state.tab.ordinal + when {
                        dragTotal < -threshold -> 1
                        dragTotal > threshold -> -1
                        else -> 0
                    })
                    if (target != null && target != state.tab) scope.launch { state.show(target, before != null) }
                }, onHorizontalDrag = { change, dragAmount ->
                    change.consume()
                    dragTotal += dragAmount
                })
    }
}
