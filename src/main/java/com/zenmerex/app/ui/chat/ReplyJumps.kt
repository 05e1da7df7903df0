package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.MessageSenders
import com.zenmerex.app.core.model.Replies
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.SessionMessageContents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Scrolls the history to the row [key] and marks it. The list is reversed, so the row sits [latestHead]
 * items above its place in [latestReversed]. Following the bottom stops, as after the user's own scroll.
 * False when the row is not loaded.
 */
internal suspend fun scrollToKey(
    bottomFollow: ChatBottomFollow,
    listState: LazyListState,
    latestReversed: State<List<ChatItem>>,
    userScrolled: MutableState<Boolean>,
    latestHead: State<Int?>,
    highlightKey: MutableState<String?>,
    key: String,
): Boolean {
    val index = latestReversed.value.indexOfFirst { it.key == key }
    if (index < 0) return false
    bottomFollow.following = false
    userScrolled.value = true
    listState.animateScrollToItem((latestHead.value ?: 0) + index)
    highlightKey.value = key
    return true
}

/** The row a reply quotes: by server id (an agent answer by its row id), else by the sender's local id. */
private fun keyOfReply(items: List<ChatItem>, reply: ReplyRef): String? = items.firstOrNull { item ->
    (reply.id != null && (item.key == reply.id || (item as? ChatItem.AgentText)?.rowId == reply.id || item.key.startsWith("${reply.id}-"))) ||
        (reply.localId != null && (item as? ChatItem.User)?.localId == reply.localId)
}?.key

/**
 * Jumps to the message a reply quotes: scrolls to it when it is loaded, else asks for the history around
 * its seq ([ChatController.jumpTo], which [ChatJumpTask] follows).
 */
internal fun openReply(
    scope: CoroutineScope,
    latestReversed: State<List<ChatItem>>,
    controller: ChatController,
    bottomFollow: ChatBottomFollow,
    listState: LazyListState,
    userScrolled: MutableState<Boolean>,
    latestHead: State<Int?>,
    highlightKey: MutableState<String?>,
    reply: ReplyRef,
) {
    val key = keyOfReply(latestReversed.value, reply)
    scope.launch {
        if (key != null && scrollToKey(bottomFollow, listState, latestReversed, userScrolled, latestHead, highlightKey, key)) return@launch
        val seq = reply.seq ?: return@launch controller.emit("Сообщение не найдено в загруженной истории")
        controller.jumpTo.value = seq
    }
}

/**
 * `Ctrl+↑/↓` in the composer: steps the quoted reply one message older ([up]) or newer ([ReplyPick]),
 * quotes it and scrolls to it. True when the key was used.
 */
internal fun pickReply(
    scope: CoroutineScope,
    controller: ChatController,
    latestReversed: State<List<ChatItem>>,
    replyNow: State<ReplyRef?>,
    messageContents: SessionMessageContents,
    agentName: String,
    pickedKey: MutableState<String?>,
    listState: LazyListState,
    latestHead: State<Int>,
    bottomFollow: ChatBottomFollow,
    sessions: State<Map<String, SessionInfo>>,
    accountSettings: State<JsonObject?>,
    userScrolled: MutableState<Boolean>,
    highlightKey: MutableState<String?>,
    up: Boolean,
): Boolean {
    val items = latestReversed.value.filter { it is ChatItem.User && it.seq != null || it is ChatItem.AgentText && !it.streaming }
    // A quote set some other way (a swipe) is no longer the pick.
    val current = pickedKey.value?.takeIf { replyNow.value != null }
    val step = ReplyPick.step(items.map { ReplyPick.Candidate(it.key, it is ChatItem.User && it.from == null) }, current, up)
    when (step) {
        ReplyPick.Step.Keep -> return current != null
        ReplyPick.Step.Clear -> { pickedKey.value = null; controller.replyTo(null) }
        is ReplyPick.Step.Pick -> {
            val item = items.first { it.key == step.key }
            val text = messageContents.copyText(item.key)
            controller.replyTo(when (item) {
                is ChatItem.User -> ReplyRef(item.key, item.seq, item.localId,
                    item.from?.let { MessageSenders.label(it, sessions.value, accountSettings.value) } ?: "Вы",
                    Replies.excerpt(text ?: item.text), item.from == null)
                is ChatItem.AgentText -> ReplyRef(item.rowId ?: item.key, item.seq, null, agentName, Replies.excerpt(text ?: item.text), false)
                else -> return false
            })
            pickedKey.value = step.key
            scope.launch { scrollToKey(bottomFollow, listState, latestReversed, userScrolled, latestHead, highlightKey, step.key) }
        }
    }
    return true
}
