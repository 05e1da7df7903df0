package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import com.zenmerex.app.core.model.ChatItem

/** The screen's items in time order; the list keeps them newest first. */
internal fun latestItems(latestReversed: State<List<ChatItem>>): List<ChatItem> = latestReversed.value.asReversed()

/** The list key that shows message [candId] now: its own key, an agent text's row id, or a key it prefixes; null while not loaded. */
internal fun keyOf(latestReversed: State<List<ChatItem>>, candId: String): String? =
    latestReversed.value.firstOrNull {
        it.key == candId || (it as? ChatItem.AgentText)?.rowId == candId || it.key.startsWith("$candId-")
    }?.key
