package com.zenmerex.app.ui.emoji

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private fun chatKeyboardAreaAutoClose(state: EmojiKeyboardState, ime: Dp, imeWasLow: MutableState<Boolean>) {
    if (state.open && !state.searching) {
        // The flag stays set once low; with keyboardHeight 300dp, closing then needs ime >= 276dp.
        if (ime < 40.dp) imeWasLow.value = true
        // Close the panel once the soft keyboard has risen again to (almost) its full height
        if (imeWasLow.value && ime >= state.keyboardHeight - 24.dp) state.close()
    }
}
