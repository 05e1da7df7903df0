/*
 * Waits two seconds, drops the session's entry from pendingRecoveryJobs, then refreshes its
 * pending items and discards any failure.
 */
package com.zenmerex.app.core.sync

import kotlinx.coroutines.delay

internal suspend fun HappierClient.recoverPendingAfterDelay(sessionId: String) {
    delay(2_000)
    pendingRecoveryJobs.remove(sessionId)
    runCatching { refreshPending(sessionId) }
}
