/*
 * Wraps openReply as a callback that takes one ReplyRef. The message list, feed, bottom-follow
 * helper, scope, list state and UI are captured at construction. It does exactly what
 * ReplyTapAction does.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.lazy.LazyListState
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.chat.ChatBottomFollow
import kotlinx.coroutines.CoroutineScope

private class OpenReplyAction(
    private val messages: List<People.Message>,
    private val feed: List<PeopleFeed.Item>,
    private val bottomFollow: ChatBottomFollow,
    private val scope: CoroutineScope,
    private val list: LazyListState,
    private val ui: PeopleChatUi,
) : (ReplyRef) -> Unit {
    override fun invoke(it: ReplyRef) {
        // The incoming ReplyRef goes last, after all the captured values.
        openReply(
            messages,
            feed,
            bottomFollow,
            scope,
            list,
            ui,
            it,
        )
    }
}
