/*
 * Draws one feed item through feedItemRow and, only when swipe is true, wraps it in a Material 3
 * SwipeToDismissBox whose confirm callback comes from swipeStateChange.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.model.SessionInfo

import kotlinx.serialization.json.JsonObject

/**
 * One row inside a feed group: the item row, optionally wrapped in a
 * swipe-to-dismiss gesture.
 */
@Composable
fun inboxFeedGroupItem(
    swipe: Boolean,
    feed: InboxFeed,
    item: InboxFeed.Item,
    sessions: Map<String, SessionInfo>,
    settings: JsonObject,
    myId: String,
    names: Map<String, String>,
    onOpen: (InboxFeed.Item) -> Unit,
) {
    // Held as a lambda so the same row serves both the plain and the swipe path.
    val row: @Composable () -> Unit = {
        feedItemRow(item, sessions, settings, myId, names, onOpen, feed = feed)
    }
    if (!swipe) {
        row()
    } else {
        // Keyed on feed and item, so the callback is rebuilt only when either changes.
        val confirmValueChange = remember(feed, item) { swipeStateChange(feed, item) }
        // The swipe state keeps its first lambda, so it reads this holder to reach the latest
        // callback.
        val currentConfirm = rememberUpdatedState(confirmValueChange)
        val s = rememberSwipeToDismissBoxState(
            confirmValueChange = { currentConfirm.value(it) },
        )
        SwipeToDismissBox(
            state = s,
            backgroundContent = swipeBackground(s),
            content = swipeContent(row),
        )
    }
}
