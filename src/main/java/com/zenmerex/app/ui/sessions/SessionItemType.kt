package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.model.SessionInfo

// Maps a lazy-list index to the content type of the session at that index.
private class SessionItemType(
    private val contentType: (SessionInfo) -> Any?,
    private val items: List<SessionInfo>,
) : (Int) -> Any? {
    /**
     * May return null; an index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
