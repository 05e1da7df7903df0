package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.SessionInfo

/**
 * Сессии по последней активности, от давних к свежим.
 */
class SessionActivityOrder : Comparator<SessionInfo> {
    /**
     * Ascending, so the most recently active session comes last.
     */
    override fun compare(a: SessionInfo, b: SessionInfo)
        = compareValues(a.lastActivityAt, b.lastActivityAt)
}
