package com.zenmerex.app.notify

import com.zenmerex.app.core.model.PeerTurns
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo

/**
 * Runs [lead] over the timeline rows already read into [newest], reading older pages of [info]'s
 * session through [rowsBeforeReader] as needed.
 */
internal suspend fun AgentEventWatcher.leadReach(
    lead: PeerTurns.Lead,
    newest: List<RawMessage>,
    info: SessionInfo,
) {
    // The reader passes this session's id with each request; lead supplies only the seq and page
    // size.
    lead.reach(newest) { beforeSeq, limit -> rowsBeforeReader(info, beforeSeq, limit) }
}
