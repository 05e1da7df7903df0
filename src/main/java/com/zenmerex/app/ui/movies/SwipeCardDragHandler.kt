/*
 * Turns pointer drags into swipe-card motion. Each drag delta is added to swipe.dragged, and the
 * animated offset snaps to that total. On release, the total is checked against threshold by
 * SwipeState.at: a decision flings the card, otherwise it springs back to zero. Card movement
 * stops once swipe.thrown is non-null.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SwipeCardDragHandler(
    private val swipe: SwipeState,
    private val threshold: Float,
    private val scope: CoroutineScope,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragEnd = {
                val status =
                    if (swipe.thrown == null) {
                        // The decision uses the total drag at release time, so a null status here
                        // means the card springs back.
                        SwipeState.at(
                            swipe.dragged.x,
                            swipe.dragged.y,
                            threshold,
                        )
                    } else {
                        null
                    }
                scope.launch {
                    if (status != null) {
                        swipe.fling(status)
                    } else if (swipe.thrown == null) {
                        // This is reset before animating so the next drag adds up from zero, not
                        // from the released position.
                        swipe.dragged = Offset.Zero
                        swipe.offset.animateTo(Offset.Zero, spring())
                    }
                }
            },
            onDragCancel = {
                scope.launch {
                    if (swipe.thrown == null) {
                        swipe.dragged = Offset.Zero
                        swipe.offset.animateTo(Offset.Zero, spring())
                    }
                }
            },
            onDrag = { change, offset ->
                change.consume()
                if (swipe.thrown == null) {
                    swipe.dragged += offset
                    // This copies the current value so the launched snap uses this total and not
                    // whatever dragged holds when the coroutine runs.
                    val dragged = swipe.dragged
                    scope.launch { swipe.offset.snapTo(dragged) }
                }
            },
        )
    }
}
