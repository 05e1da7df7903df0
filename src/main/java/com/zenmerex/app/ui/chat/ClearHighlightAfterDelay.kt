/*
 * Clears a set highlight key after a 2500 ms delay, and returns at once when the key is already
 * null.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearHighlightAfterDelay(highlightKeyState: MutableState<String?>) {
    if (highlightKeyState.value != null) {
        delay(2500L)
        highlightKeyState.value = null
    }
}
