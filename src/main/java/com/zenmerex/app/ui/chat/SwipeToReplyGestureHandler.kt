/*
 * Drives a swipe-left-to-reply gesture on a message row. Each gesture waits for a first down and
 * claims the pointer only once a leftward, mostly horizontal drag passes touch slop, then follows
 * the drag. The shared offset Animatable is snapped to the clamped running position, and a haptic
 * fires on crossing the threshold. On release the reply callback runs if the row ended past the
 * threshold, and the row springs back to zero.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * limit and threshold are in the same pixel units as pointer positions, measured as leftward
 * travel.
 */
internal class SwipeToReplyGestureHandler(
    private val coroutineScope: CoroutineScope,
    private val limit: Float,
    private val threshold: Float,
    private val haptic: HapticFeedback,
    private val offset: Animatable<Float, AnimationVector1D>,
    private val replyDelegate: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            var x = 0f
            var crossedHapticFired = false

            // Moves the row by dx (clamped to [-limit, 0]) and fires the haptic once on
            // crossing the reply threshold.
            fun move(dx: Float) {
                // x stays negative for a leftward swipe; with limit 120, x -100 and dx -50 give
                // -150, clamped to -120.
                x = (x + dx).coerceIn(-limit, 0f)
                coroutineScope.launch { offset.snapTo(x) }
                // With threshold 80, x -80 already counts as past.
                val nowPast = -x >= threshold
                if (nowPast && !crossedHapticFired) {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                }
                // Tracks the latest position, so moving back under and out again buzzes again, and
                // the flag decides at release whether to reply.
                crossedHapticFired = nowPast
            }

            val change: PointerInputChange =
                awaitHorizontalTouchSlopOrCancellation(down.id) { change, over ->
                    // Only arbitrate pure-horizontal-LEFT drags; vertical scroll and a
                    // rightward content drag yield by staying unconsumed.
                    val delta = change.position - down.position
                    // over is the drag beyond slop; negative means leftward.
                    if (over < 0f && abs(delta.x) > abs(delta.y)) {
                        change.consume()
                        move(over)
                    }
                } ?: return@awaitEachGesture // canceled / released before slop

            // Every later horizontal move of this pointer is applied and consumed until it lifts
            // or cancels.
            horizontalDrag(change.id) { delta: PointerInputChange ->
                move(delta.positionChange().x)
                delta.consume()
            }
            // Reading the State here runs the newest callback supplied.
            if (crossedHapticFired) replyDelegate.value()
            coroutineScope.launch { offset.animateTo(0f, spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow)) }
        }
    }
}
