package com.zenmerex.app.notify

import com.zenmerex.app.core.model.SessionInfo

/** Pairs the sessions map with a session id. */
internal fun pairSessionsWithKey(
    it: Map<String, SessionInfo>,
    first: String,
): Pair<Map<String, SessionInfo>, String> = it to first
