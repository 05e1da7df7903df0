package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.model.SessionInfo

// Maps a lazy-list index to the key of the session at that index.
private class SessionItemKey(
    private val key: (SessionInfo) -> Any,
    private val items: List<SessionInfo>,
) : (Int) -> Any {
    /**
     * The index must be below items.size, or the list lookup throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
