package com.zenmerex.app.notify

import com.zenmerex.app.core.model.SessionInfo

/**
 * `rowsBefore` for [info]'s session, in the `(Long, Int)` shape that
 * [com.zenmerex.app.core.model.PeerTurns.Lead.reach] reads older timeline pages through.
 */
internal suspend fun AgentEventWatcher.rowsBeforeReader(
    info: SessionInfo,
    beforeSeq: Long,
    limit: Int,
) = rowsBefore(info.id, beforeSeq, limit)
