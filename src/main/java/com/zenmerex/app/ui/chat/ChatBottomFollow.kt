package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Follow-the-bottom bookkeeping for the chat message list.
 */
class ChatBottomFollow(
    private val list: LazyListState,
) {
    /**
     * Whether the list should be kept pinned to item 0.
     */
    var following by mutableStateOf(true)

    /**
     * Incremented on every deliberate jump to the end.
     */
    internal var jumpGeneration by mutableIntStateOf(0)
        private set

    internal var submittedBeforeReady = false

    /**
     * A menu entry asks for the end: start following again and move the list there.
     */
    fun jump() {
        following = true
        // Bumped even while already following, so every jump is a new value observers can react
        // to.
        jumpGeneration++
        request()
    }

    /**
     * Move the list to item 0 while following; `requestScrollToItem` does not animate.
     */
    internal fun request() {
        // Does nothing once the user has scrolled away, until jump turns following back on.
        if (following) {
            list.requestScrollToItem(0)
        }
    }
}
