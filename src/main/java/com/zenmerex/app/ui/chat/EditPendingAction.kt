/*
 * Callback that stores the captured item in editingState, which marks it as the item being edited.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.PendingItem

class EditPendingAction(private val item: PendingItem, private val editingState: MutableState<PendingItem?>) :
    () -> Unit {
    override fun invoke() {
        editingState.value = item
    }
}
