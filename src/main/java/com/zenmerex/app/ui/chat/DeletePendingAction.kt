/*
 * Callback that clears askingState before it passes the captured item to onDelete, so no asking
 * mark remains when the deletion call runs.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.PendingItem

class DeletePendingAction(
    private val onDelete: (PendingItem) -> Unit,
    private val item: PendingItem,
    private val askingState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        askingState.value = null
        onDelete(item)
    }
}
