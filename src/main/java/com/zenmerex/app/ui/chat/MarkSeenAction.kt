/*
 * A callback that adds the item's key to the shared seenKeys set; a key already present changes
 * nothing.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ChatItem

internal class MarkSeenAction(private val seenKeys: MutableSet<String>, private val item: ChatItem) : (() -> Unit
) {
    override fun invoke() = markSeen()

    private fun markSeen() {
        seenKeys.add(item.key)
    }
}
