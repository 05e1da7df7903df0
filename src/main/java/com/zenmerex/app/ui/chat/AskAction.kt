/*
 * Callback that marks the captured item as the one being asked about by storing its localId in
 * askingState.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.PendingItem

class AskAction(private val item: PendingItem, private val askingState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        askingState.value = item.localId
    }
}
