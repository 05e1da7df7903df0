package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.StateFlow

/**
 * Lists the windows the screen capture can target and keeps track of the one the user picked.
 */
interface ScreenWindows {
    /** The windows that can be captured. */
    suspend fun list(): List<ScreenWindow>

    /** Remember which window to capture from now on. */
    fun choose(window: ScreenWindow?)

    /** The chosen window. */
    val chosen: StateFlow<ScreenWindow?>
}
