/*
 * Zero-argument callback that passes its captured item to onResendAsNew when invoked.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

class ResendAsNewAction(private val onResendAsNew: (PendingItem) -> Unit, private val item: PendingItem) : () -> Unit {
    override fun invoke() {
        onResendAsNew(item)
    }
}
