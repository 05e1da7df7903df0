package com.zenmerex.app.phone

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo

/** Sessions the person never sees as chats: team doubles and Codex Guardian reviews. */
object ChatNoise {
    fun isUserVisibleSession(s: SessionInfo): Boolean = !Assistants.isTeamDouble(s) && !s.isGuardianReview
}
