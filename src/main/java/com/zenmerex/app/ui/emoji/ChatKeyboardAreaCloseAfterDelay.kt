/*
 * Closes the panel after 900 ms if toKeyboard is set both before and after waiting.
 */
package com.zenmerex.app.ui.emoji

import kotlinx.coroutines.delay

private suspend fun chatKeyboardAreaCloseAfterDelay(state: EmojiKeyboardState) {
    if (!state.toKeyboard) return
    delay(900)
    if (state.toKeyboard) state.close()
}
