/*
 * Wraps openReply as a callback that takes one ReplyRef, used when a reply is tapped. It captures
 * the same six values as OpenReplyAction and passes them the same way.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.lazy.LazyListState
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.chat.ChatBottomFollow
import kotlinx.coroutines.CoroutineScope

private class ReplyTapAction(
    private val messages: List<People.Message>,
    private val feed: List<PeopleFeed.Item>,
    private val bottomFollow: ChatBottomFollow,
    private val scope: CoroutineScope,
    private val list: LazyListState,
    private val ui: PeopleChatUi,
) : (ReplyRef) -> Unit {
    override fun invoke(it: ReplyRef) {
        // The tapped ReplyRef goes last, after all the captured values.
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
