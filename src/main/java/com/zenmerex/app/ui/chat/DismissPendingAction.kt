/*
 * A callback that has the controller run dismissPendingDelivery for the pending item's localId,
 * labelled "Скрыто".
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

/** Скрыть неотправленное. */
internal class DismissPendingAction(private val controller: ChatController, private val p: PendingItem) : (() -> Unit
) {
    override fun invoke() = dismiss()

    private fun dismiss() {
        // The client and session come from controller.act, not from this class.
        controller.act("Скрыто") { client, s ->
            client.dismissPendingDelivery(s, p.localId)
        }
    }
}
