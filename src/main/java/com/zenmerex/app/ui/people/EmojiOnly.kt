package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.MessagePresentation

/**
 * Counting is delegated to MessagePresentation, so results follow its emoji rules.
 */
object EmojiOnly {

    /** Number of emoji in [text]. */
    fun count(text: String): Int = MessagePresentation.emojiCount(text)

}
