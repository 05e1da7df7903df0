package com.zenmerex.app.ui.chat

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import java.util.concurrent.CancellationException

/**
 * Brings the pressed row into view, then opens the action menu. The menu is opened even when
 * bringing the row into view fails (cancellation must propagate for structured concurrency).
 */
internal suspend fun phoneMessageMenuReveal(
    requester: BringIntoViewRequester,
    rect: Rect,
    menu: MutableState<Boolean>,
) {
    // Bringing the row into view runs before the menu opens, so the menu appears next to a row
    // that is already on screen.
    try {
        requester.bringIntoView(rect)
    } catch (e: CancellationException) {
        // Rethrown so cancelling the caller's coroutine is not swallowed by the generic catch
        // below.
        throw e
    } catch (e: Exception) {
        // Still open the menu when scroll-to-view fails.
    }
    menu.value = true
}
