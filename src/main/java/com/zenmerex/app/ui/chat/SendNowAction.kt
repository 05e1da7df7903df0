/*
 * Zero-argument callback that passes its captured item to onSendNow when invoked.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

class SendNowAction(private val onSendNow: (PendingItem) -> Unit, private val item: PendingItem) : () -> Unit {
    override fun invoke() {
        onSendNow(item)
    }
}
