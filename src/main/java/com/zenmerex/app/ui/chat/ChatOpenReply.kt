/*
 * Gathers the chat list, scroll, follow and highlight state that opening a reply needs, and
 * exposes it as a function of a ReplyRef, so callers hand over one object instead of many
 * arguments.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ReplyRef
import kotlinx.coroutines.CoroutineScope

internal class ChatOpenReply(
    private val scope: CoroutineScope,
    private val latestReversed: State<List<ChatItem>>,
    private val controller: ChatController,
    private val bottomFollow: ChatBottomFollow,
    private val listState: LazyListState,
    private val userScrolled: MutableState<Boolean>,
    private val latestHead: State<Int>,
    private val highlightKey: MutableState<String?>,
) : (ReplyRef) -> Unit {
    /**
     * Each call passes every captured value, followed by the reply reference, to openReply.
     */
    override fun invoke(replyRef: ReplyRef) = openReply(
        scope, latestReversed, controller, bottomFollow, listState, userScrolled, latestHead,
        highlightKey, replyRef,
    )
}
