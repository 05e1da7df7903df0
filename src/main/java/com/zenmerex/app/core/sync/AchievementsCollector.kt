package com.zenmerex.app.core.sync

import com.zenmerex.app.core.achievements.AchievementState
import kotlinx.coroutines.flow.FlowCollector

/**
 * The mapping step of [MappedAchievementsFlow]: each achievement state becomes its earned list as
 * (id, when earned) pairs, oldest first. Values that are not a state pass on as an empty list.
 */
class AchievementsCollector(private val out: FlowCollector<List<Pair<String, Long>>>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val earned = (value as? AchievementState)?.earned?.values.orEmpty()
        out.emit(earned.sortedBy { it.at }.map { it.id to it.at })
    }
}
