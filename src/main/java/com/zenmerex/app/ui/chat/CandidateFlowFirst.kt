/*
 * Waits, re-reading latestItems on each state change, until some agent text's rowId equals a
 * candidate id, then returns that list; an empty candidates list never matches.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.zenmerex.app.core.model.ChatItem
import kotlinx.coroutines.flow.first

internal class CandidateFlowFirst(
  private val latestReversed: State<List<ChatItem>>,
  private val candidates: List<String>,
) {
  suspend operator fun invoke(): List<ChatItem> =
    snapshotFlow { latestItems(latestReversed) }
      .first { chron -> chron.any { candidates.any { c -> (it as? ChatItem.AgentText)?.rowId == c } } }
}
