/*
 * Asks the client for an achievement count on every emitted value and ignores the value itself.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class AchievementCountCollector(private val scope: CoroutineScope, private val client: HappierClient) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        // A failed count is logged as a warning, and the emit still returns normally.
        runCatching { client.countAchievements() }
            .onFailure { AppLog.w("HappierClient", "achievements not counted", it) }
    }
}
