package com.zenmerex.app.ui.emoji

import com.zenmerex.app.core.emoji.EmojiCatalog

/**
 * One cell of the emoji grid: a group's title or one emoji.
 */
internal sealed interface Cell {
    /**
     * Both kinds carry group, so a cell's group reads the same for titles and items.
     */
    class Title(val group: String, val text: String) : Cell
    class Item(val group: String, val emoji: String, val base: EmojiCatalog.Emoji?) : Cell
}
