/*
 * Callback that calls onMove with its captured item and a fixed offset of -1.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

class MoveUpAction(private val onMove: (PendingItem, Int) -> Unit, private val item: PendingItem) : () -> Unit {
    override fun invoke() {
        onMove(item, -1)
    }
}
