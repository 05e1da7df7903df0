package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.ui.emoji.EmojiKeyboardState

/** Close the emoji keyboard while a selection is active. */
fun closeEmojiIfSelecting(emoji: EmojiKeyboardState, selecting: MutableState<Set<String>?>) {
    // Any non-null set, even an empty one, counts as selecting.
    if (selecting.value != null) emoji.close()
}
