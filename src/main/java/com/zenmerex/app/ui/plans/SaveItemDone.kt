/*
 * Saves a copy of the item with its done flag set; doneAt is the current time when done, otherwise
 * null.
 */
package com.zenmerex.app.ui.plans

import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.sync.HappierClient

private suspend fun saveItemDone(client: HappierClient, item: PlanItem, done: Boolean) {
    client.plans.save(
        item.copy(
            done = done,
            doneAt = if (done) System.currentTimeMillis() else null,
        ),
    )
}
