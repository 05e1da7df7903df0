/*
 * Calls leaveWindow for the current session only when a read window exists and the submitted
 * outbox holds ids not yet in sentBefore.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.ReadWindow

internal class ChatLeaveWindowTask(
  private val submittedOutbox: Set<String>,
  private val sentBefore: MutableSet<String>,
  private val readWindow: ReadWindow?,
  private val sessionId: State<String?>,
  private val client: HappierClient,
  private val reader: Any,
) {
  suspend operator fun invoke() {
    val hasNew = submittedOutbox.any { it !in sentBefore }
    // Ids are recorded whether or not leaveWindow runs, so a later call with the same ids does
    // nothing.
    sentBefore.addAll(submittedOutbox)
    if (hasNew && readWindow != null) {
      sessionIdOf(sessionId)?.let { sid ->
        client.leaveWindow(sid, reader)
      }
    }
  }
}
