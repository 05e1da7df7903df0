package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.sync.HappierClient

/**
 * A single shared content type lets any hit row be reused for any other.
 */
private class MessagesPaneContentType(
    private val items: List<HappierClient.SearchHit>,
) : (Int) -> Any? {
    // Every hit has the same (null) content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
