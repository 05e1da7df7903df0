/*
 * Callback that toggles this item's key in the selecting set through toggleSelection.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.ChatItem

private class ToggleSelectAltAction(private val item: ChatItem, private val selecting: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        toggleSelection(selecting, item.key)
    }
}
