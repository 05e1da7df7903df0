package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Immutable
import com.zenmerex.app.ui.emoji.EmojiKeyboardState

/** What the emoji picker does: (un)react + the read-only lists.
 *  chosen — emoji the viewer already put on this message; picking it again
 *  sends pick(null). readers / reactors — read-only lines, null when absent. */
@Immutable
class ReactionPick(
    val chosen: String?,
    val readers: ReadersLine? = null,
    val emoji: EmojiKeyboardState? = null,
    val reactors: ReactorsLine? = null,
    val pick: (String?) -> Unit,
) {
    /**
     * Tapping the emoji already chosen removes the reaction: with chosen "A", quick("A") sends
     * pick(null).
     */
    fun quick(emoji: String) {
        pick(if (chosen == emoji) null else emoji)
    }
}
