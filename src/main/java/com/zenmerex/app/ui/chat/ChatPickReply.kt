/*
 * Bundles the coroutine scope, controller, list and scroll state, session map and account settings
 * that pickReply needs, and exposes them as a function from a Boolean flag to a Boolean result.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.SessionMessageContents
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * The State and MutableState objects are held as references, not read into values, so each
 * pickReply call can read and write their values as they stand at that moment.
 */
internal class ChatPickReply(
    private val scope: CoroutineScope,
    private val controller: ChatController,
    private val latestReversed: State<List<ChatItem>>,
    private val replyNow: State<ReplyRef?>,
    private val messageContents: SessionMessageContents,
    private val agentName: String,
    private val pickedKey: MutableState<String?>,
    private val listState: LazyListState,
    private val latestHead: State<Int>,
    private val bottomFollow: ChatBottomFollow,
    private val sessions: State<Map<String, SessionInfo>>,
    private val accountSettings: State<JsonObject?>,
    private val userScrolled: MutableState<Boolean>,
    private val highlightKey: MutableState<String?>,
) : (Boolean) -> Boolean {
    /**
     * The flag and the result pass straight through, and pickReply alone decides what they mean.
     */
    override fun invoke(flag: Boolean) = pickReply(
        scope, controller, latestReversed, replyNow, messageContents, agentName,
        pickedKey, listState, latestHead, bottomFollow, sessions, accountSettings,
        userScrolled, highlightKey, flag,
    )
}
