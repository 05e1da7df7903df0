/*
 * Builds a lazy-list item key by handing the index and its hit to the supplied key function.
 */
package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.sync.HappierClient

private class MessagesPaneKey(
    private val key: (Int, HappierClient.SearchHit) -> Any,
    private val items: List<HappierClient.SearchHit>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(index, items[index])
}
