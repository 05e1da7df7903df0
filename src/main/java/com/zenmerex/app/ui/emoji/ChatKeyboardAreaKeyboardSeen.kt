/*
 * Waits 300 ms, then passes the given inset to keyboardSeen if it exceeds 160 dp.
 */
package com.zenmerex.app.ui.emoji

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

private suspend fun chatKeyboardAreaKeyboardSeen(ime: Dp, state: EmojiKeyboardState) {
    delay(300)
    if (ime > 160.dp) state.keyboardSeen(ime)
}
