/*
 * Lets a reply reference be opened with one argument, because every call forwards the captured
 * scope, reversed items, controller, bottom-follow helper, list state and view states to
 * openReply.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ReplyRef
import kotlinx.coroutines.CoroutineScope

private class OpenReplyAction(
	private val scope: CoroutineScope,
	private val latestReversed: State<List<ChatItem>>,
	private val controller: ChatController,
	private val bottomFollow: ChatBottomFollow,
	private val listState: LazyListState,
	private val userScrolled: MutableState<Boolean>,
	private val latestHead: State<Int?>,
	private val highlightKey: MutableState<String?>,
) : (ReplyRef) -> Unit {
	override fun invoke(reply: ReplyRef) {
		openReply(
			scope,
			latestReversed,
			controller,
			bottomFollow,
			listState,
			userScrolled,
			latestHead,
			highlightKey,
			reply,
		)
	}
}
