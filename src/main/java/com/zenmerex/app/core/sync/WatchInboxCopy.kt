package com.zenmerex.app.core.sync

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.platform.writeReplacing
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop

/** Rewrite the inbox copy whenever the feed changes, skipping the current version and waiting a second
 *  after the last change. */
internal suspend fun watchInboxCopy(scope: CoroutineScope, file: File, feed: InboxFeed) {
    // drop(1) skips the version already present, and debounce(1000) writes only once changes stop
    // for one second.
    feed.version.drop(1).debounce(1000).collect {
        // A failed write is only logged, so watching continues and the next change tries again.
        runCatching { writeReplacing(file, feed.toJson()) }
            .onFailure { AppLog.w("HappierClient", "the inbox copy was not written", it) }
    }
}
