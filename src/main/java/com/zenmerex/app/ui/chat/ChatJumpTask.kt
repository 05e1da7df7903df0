package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.withTimeoutOrNull

internal class ChatJumpTask(
  private val bottomFollow: ChatBottomFollow,
  private val client: HappierClient,
  private val reader: Any,
  private val controller: ChatController,
  private val jumpTarget: State<Long?>,
  private val sessionId: State<String?>,
  private val latestReversed: State<List<ChatItem>>,
  private val listState: LazyListState,
  private val userScrolled: MutableState<Boolean>,
  private val latestHead: State<Int>,
  private val highlightKey: MutableState<String?>,
) {
  suspend operator fun invoke() {
    val target = jumpTargetOf(jumpTarget) ?: return
    val sid = sessionIdOf(sessionId) ?: return
    // Following is switched off before any early return, so it stays off even when the jump fails.
    bottomFollow.following = false
    // A non-null result is an error text: it is shown, the jump request is cleared, and nothing
    // scrolls.
    client.showAround(sid, target, reader)?.let {
      controller.emit("Не удалось открыть сообщение: $it")
      controller.jumpTo.value = null
      return
    }
    val around = client.shownTo(client.transcript(sid).value, reader).rows.values.sortedWith(RawMessageSeqComparator())
    // At most 20 ids at or after the target, lowest seq first, so the nearest following message is
    // tried first.
    val candidates = around.filter { it.seq >= target }.map { it.id }.take(20)
    // Give the list up to 2 s to show one of the candidates before trying to scroll
    withTimeoutOrNull(2_000) { CandidateFlowFirst(latestReversed, candidates).invoke() }
    // Stops at the first candidate that both resolves to a key and scrolls successfully.
    val landed = candidates.any { cand ->
      val key = keyOf(cand)
      key != null && scrollToKey(bottomFollow, this.listState, latestReversed, userScrolled, latestHead, highlightKey, key)
    }
    if (!landed) controller.emit("Сообщение не найдено в загруженной истории")
    // The jump request is cleared whether or not the scroll landed.
    controller.jumpTo.value = null
  }

  /**
   * Finds the current list key for [candId]: either an exact item key match,
   * an [ChatItem.AgentText.rowId] match, or a key prefixed with "[candId]-".
   * @param candId the candidate id to resolve
   * @return the matching key, or null if the candidate has no corresponding item yet
   */
  private fun keyOf(candId: String): String? {
    val items = latestItems(latestReversed)
    return items.firstOrNull {
      it.key == candId
        || (it as? ChatItem.AgentText)?.rowId == candId
        || it.key.startsWith("$candId-")
    }?.key
  }
}
