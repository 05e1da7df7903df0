/*
 * Click handler that hands a send-now action for its item to the controller under a fixed label.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ScheduledItem

internal class SendScheduledClick(
    private val controller: ChatController,
    private val item: ScheduledItem,
) : () -> Unit {
    override fun invoke() {
        // The reference needs a client and session id, so whoever calls it decides which session
        // receives the item.
        controller.act("Отправлено", SendScheduledNow(item)::invoke)
    }
}
