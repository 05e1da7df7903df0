package com.zenmerex.app.core.sync

import kotlinx.coroutines.delay

/**
 * Запускает `run(q)`, перед этим выждав `delayMs`, если задержка больше нуля.
 */
suspend fun ChatFind.delayedRun(delayMs: Long, q: String) {
    // Zero or negative delay runs at once; cancelling during the wait skips run.
    if (delayMs > 0) delay(delayMs)
    run(q)
}
