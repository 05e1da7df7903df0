package com.zenmerex.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Records the vertical offset of the first press, observed on the initial pass. */
internal suspend fun AwaitPointerEventScope.phoneMessageMenuPressY(pressY: MutableFloatState) {
    // The initial pass without requiring unconsumed input still records presses that the row's own
    // handlers consume.
    val firstDown = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    pressY.floatValue = firstDown.position.y
}
