package com.zenmerex.app.core.sync

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.obj
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

/**
 * Flush the pending group creations named in [pendingKeys]. While any of them is still pending,
 * completes them one at a time under [groupCreationWrites], reloading friends and settings before
 * each, then waits 30 seconds and checks again.
 */
internal suspend fun HappierClient.flushPendingGroupCreations(pendingKeys: Set<String>) {
    while (true) {
        // Only the given keys count. Keys added later are ignored, and the loop ends once none of
        // these is still pending.
        val anyLeft = pendingKeys.any { _settings.value[PENDING_GROUP_CREATIONS_KEY][it] != null }
        if (!anyLeft) return
        for (key in pendingKeys) {
            groupCreationWrites.withLock {
                // Cancellation is rethrown to stop the loop. Other failures are only logged, so
                // the remaining keys still run.
                try {
                    // Re-check it is still pending (fresh settings) before acting.
                    friends()
                    loadSettings()
                    val record = _settings.value[PENDING_GROUP_CREATIONS_KEY][key].obj
                    if (record != null) finishGroupCreation(key, record.pendingGroupCreation())
                } catch (e: CancellationException) { throw e } catch (e: Exception) { AppLog.w("HappierClient", "pending group creation", e) }
            }
        }
        // Keys that failed stay pending and are retried after this pause.
        delay(30_000)
    }
}
