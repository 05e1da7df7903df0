/*
 * Calls flush on the feed and logs any thrown exception as a warning rather than propagating it.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.inbox.InboxFeed

/** [InboxFeed] の flush を試み、失敗はログに残して無視する。 */
suspend fun flushInbox(feed: InboxFeed) {
    runCatching { feed.flush() }.onFailure { AppLog.w("HappierClient", "inbox flush failed", it) }
}
