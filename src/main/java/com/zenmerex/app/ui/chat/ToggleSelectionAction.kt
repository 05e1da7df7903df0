/*
 * Callback that passes this item's key to toggleSelection for the selecting state, once per
 * invocation.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.ChatItem

private class ToggleSelectionAction(private val item: ChatItem, private val selecting: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        toggleSelection(selecting, item.key)
    }
}
