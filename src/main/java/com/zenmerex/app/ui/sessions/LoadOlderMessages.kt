/*
 * Suspends until the feed's loadOlder call returns, doing nothing else.
 */
package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.inbox.InboxFeed

internal suspend fun loadOlderMessages(feed: InboxFeed) {
    feed.loadOlder()
}
