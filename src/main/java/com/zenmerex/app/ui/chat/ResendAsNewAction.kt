/*
 * A callback that has the controller run resendPendingAsNew on the pending item's localId, passing
 * the message "Отправлено как новое сообщение" to act.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

/** Отправить неотправленное как новое сообщение. */
internal class ResendAsNewAction(private val controller: ChatController, private val p: PendingItem) : (() -> Unit
) {
    override fun invoke() = resendAsNew()

    private fun resendAsNew() {
        controller.act("Отправлено как новое сообщение") { client, s ->
            client.resendPendingAsNew(s, p.localId)
        }
    }
}
