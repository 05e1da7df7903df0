/*
 * On disposal, hides the soft keyboard when a controller is present and clears focus, so leaving
 * the screen drops text input.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class KeyboardFocusDisposer(
    private val keyboard: SoftwareKeyboardController?,
    private val leaveFocus: FocusManager,
) : DisposableEffectResult {
    override fun dispose() {
        keyboard?.hide()
        // force = true clears focus even when the focused element would otherwise keep it.
        leaveFocus.clearFocus(force = true)
    }
}
