package com.zenmerex.app.ui.common

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/** Tactile responses to touch. Every method gates itself on [on], so call sites stay one
 *  unconditional line. */
class Haptics(private val feedback: HapticFeedback, private val on: () -> Boolean) {
    /** Ordinary press. */
    fun tap() = play(HapticFeedbackType.VirtualKey)
    /** A discrete step. */
    fun tick() = play(HapticFeedbackType.SegmentTick)
    /** A hold has armed. */
    fun start() = play(HapticFeedbackType.LongPress)
    /** A gesture has passed its threshold. */
    fun lock() = play(HapticFeedbackType.GestureThresholdActivate)
    /** A gesture was abandoned. */
    fun cancel() = play(HapticFeedbackType.Reject)

    /**
     * on() is evaluated at each call rather than captured when constructed, so a preference change
     * affects the very next feedback without a new Haptics.
     */
    private fun play(type: HapticFeedbackType) {
        if (on()) feedback.performHapticFeedback(type)
    }
}
