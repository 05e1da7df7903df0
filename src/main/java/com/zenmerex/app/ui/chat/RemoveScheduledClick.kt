/*
 * Click handler that only records its item in removingScheduled; no removal call is made here.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ScheduledItem

internal class RemoveScheduledClick(
    private val ui: ChatScreenUi,
    private val item: ScheduledItem,
) : () -> Unit {
    override fun invoke() {
        ui.removingScheduled = item
    }
}
