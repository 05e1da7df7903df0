package com.zenmerex.app.ui.apps

// Maps a grid index to the content type of the item at that index.
private class AppTilesContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * A null result is passed through; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
