package com.zenmerex.app.notify

import com.zenmerex.app.core.model.SessionInfo

/**
 * [recordFriendMessage] for [s], counted from [old]'s seq (or from the start when there was no
 * earlier state), telling it whether the message went unshown.
 */
internal suspend fun AgentEventWatcher.announceFriendMessage(
    s: SessionInfo,
    old: SessionInfo?,
    shown: Boolean,
) {
    // With no earlier state, counting starts at seq 0; the flag passed means unshown.
    recordFriendMessage(s, old?.seq ?: 0L, !shown)
}
