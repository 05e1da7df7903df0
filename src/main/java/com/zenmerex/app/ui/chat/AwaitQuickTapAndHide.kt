/*
 * Watches a gesture in the Initial pass and calls hide only for a short tap that ends near where
 * it started.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

private suspend fun AwaitPointerEventScope.awaitQuickTapAndHide(hide: () -> Unit) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // A cancelled gesture gives null and returns without hiding; otherwise the tap must end before
    // the long-press timeout and within touch slop.
    val up = waitForUpOrCancellation(pass = PointerEventPass.Initial) ?: return
    val quick = up.uptimeMillis - down.uptimeMillis < viewConfiguration.longPressTimeoutMillis
    val nearby = (up.position - down.position).getDistance() < viewConfiguration.touchSlop
    if (quick && nearby) hide()
}
