package com.zenmerex.app.ui.automations

import com.zenmerex.app.core.sync.HappierClient

/** Content-type lambda of RunHistorySheet's itemsIndexed; every item has the same (null) type. */
class RunHistoryContentTypeLambda(
    private val items: List<HappierClient.AutomationRun>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Indexing still throws for an out-of-range i, but the returned type is always null.
        items[i]
        return null
    }
}
