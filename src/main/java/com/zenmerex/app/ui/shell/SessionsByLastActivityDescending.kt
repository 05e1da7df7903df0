package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.model.SessionInfo

// A comparator over session info: most recently active sessions sort first.
class SessionsByLastActivityDescending : Comparator<SessionInfo> {
    /**
     * Arguments are swapped (b before a) for descending order; equal timestamps give 0.
     */
    override fun compare(a: SessionInfo, b: SessionInfo): Int = b.lastActivityAt.compareTo(a.lastActivityAt)
}
