/*
 * Clears the low-keyboard flag whenever the emoji state is in search mode.
 */
package com.zenmerex.app.ui.emoji

import androidx.compose.runtime.MutableState

private fun chatKeyboardAreaClearImeWasLow(state: EmojiKeyboardState, imeWasLow: MutableState<Boolean>) {
    if (state.searching) imeWasLow.value = false
}
