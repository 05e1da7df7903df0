/*
 * Key handler that closes the emoji state on an Escape key-down and reports the event as consumed;
 * every other event returns false and passes on.
 */
package com.zenmerex.app.ui.emoji

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class EmojiFieldPopupEscapeHandler(private val state: EmojiKeyboardState) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
            state.close()
            true
        } else false
    }
}
