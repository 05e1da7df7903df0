package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient

/**
 * Suspend function value that retries one blocked pending item through the client; the caller
 * supplies the client and session id.
 */
internal class RetryBlockedPending(
  private val p: PendingItem,
) : suspend (HappierClient, String) -> Unit {
  override suspend fun invoke(client: HappierClient, sid: String) {
    client.retryBlockedPending(sid, p)
  }
}
