package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/**
 * Rolls session [sid] back to [target]; a negative [target] is sent as no seq (null).
 */
public suspend fun rollbackTo(client: HappierClient, sid: String, target: Long) {
    // For example, -1 sends null, while 0 and above pass through unchanged.
    client.rollback(sid = sid, upToSeq = if (target < 0L) null else target)
}
