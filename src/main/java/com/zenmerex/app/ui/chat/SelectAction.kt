/*
 * Callback that replaces the whole selection with just this item's key, through setSelection.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.ChatItem

private class SelectAction(private val item: ChatItem, private val selecting: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        setSelection(selecting, setOf(item.key))
    }
}
