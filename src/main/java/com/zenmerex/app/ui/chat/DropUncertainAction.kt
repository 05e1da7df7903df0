/*
 * Zero-argument callback that passes its captured item to onDropUncertain each time it is invoked.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

class DropUncertainAction(private val onDropUncertain: (PendingItem) -> Unit, private val item: PendingItem) :
    () -> Unit {
    override fun invoke() {
        onDropUncertain(item)
    }
}
