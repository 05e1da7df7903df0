package com.zenmerex.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Clears focus when the completed pointer gesture was a tap (released before the long-press
 * timeout and within the touch slop) while focus is held. A down that is cancelled instead of
 * released is ignored.
 *
 * Watches `PointerEventPass.Initial` and accepts already consumed downs, so the tap is seen even
 * when a child handles it.
 */
internal suspend fun AwaitPointerEventScope.clearSelectionOnTap(
    focusManager: FocusManager,
    hasFocus: MutableState<Boolean>,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // A cancelled gesture returns null here, so focus is kept.
    val up = waitForUpOrCancellation(pass = PointerEventPass.Initial) ?: return
    // Both limits are strict: a press lasting the full long-press timeout, or moving the full
    // touch slop, is not a tap.
    val isTap = up.uptimeMillis - down.uptimeMillis < viewConfiguration.longPressTimeoutMillis &&
        (up.position - down.position).getDistance() < viewConfiguration.touchSlop
    if (isTap && hasFocus.value) {
        focusManager.clearFocus()
    }
}
