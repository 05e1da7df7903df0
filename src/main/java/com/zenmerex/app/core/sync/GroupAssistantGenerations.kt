/*
 * Runs groupMemberGeneration for every bot id concurrently and maps each id to its result; any
 * failure cancels the rest and propagates.
 */
package com.zenmerex.app.core.sync

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * グループの AI 返信世代を各 Bot について並列取得する。
 */
internal suspend fun HappierClient.groupAssistantGenerations(
    botIds: Set<String>,
    sid: String,
): Map<String, Int> = coroutineScope {
    botIds
        .map { id -> async { id to groupMemberGeneration(sid, id) } }
        .map { it.await() }
        .toMap()
}
