package com.zenmerex.app.ui.files

/**
 * Tile media uses a smaller edge than bubble media: 480 against 1280 pixels.
 */
internal object MediaSizes {
    /** Edge size in pixels for media in a chat bubble. */
    const val BUBBLE_EDGE = 1280
    /** Edge size in pixels for media in a tile. */
    const val TILE_EDGE = 480
}
