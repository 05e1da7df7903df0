/*
 * Click handler that stores its scheduled item in the UI's editingScheduled field and does nothing
 * else.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ScheduledItem

internal class EditScheduledClick(
    private val ui: ChatScreenUi,
    private val item: ScheduledItem,
) : () -> Unit {
    override fun invoke() {
        ui.editingScheduled = item
    }
}
