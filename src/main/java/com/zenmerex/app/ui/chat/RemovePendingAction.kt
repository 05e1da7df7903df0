/*
 * A callback that only records the pending item in ui.removingPending; it makes no client call
 * itself.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

/** Пометить неотправленное к удалению. */
internal class RemovePendingAction(private val ui: ChatScreenUi, private val p: PendingItem) : (() -> Unit
) {
    override fun invoke() = setRemoving()

    private fun setRemoving() {
        ui.removingPending = p
    }
}
