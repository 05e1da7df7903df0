/*
 * Turns a key function that takes an index and a run into an index-only lambda by looking up
 * items[i].
 */
package com.zenmerex.app.ui.automations

import com.zenmerex.app.core.sync.HappierClient

/** [key] lambda of RunHistorySheet's itemsIndexed. */
class RunHistoryKeyLambda(
    private val key: (Int, HappierClient.AutomationRun) -> Any,
    private val items: List<HappierClient.AutomationRun>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
