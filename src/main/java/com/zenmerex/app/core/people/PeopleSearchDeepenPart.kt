package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.SessionInfo

import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Reads the older page of every session in [part] in parallel and waits for all of them. */
internal suspend fun PeopleSearch.deepenPart(
    scope: CoroutineScope,
    part: List<Pair<SessionInfo, Long>>,
    failed: HashMap<String, String>,
) = part.map { (info, before) ->
    scope.async { deepenPage(info, before, failed) }
}.awaitAll()
