/*
 * Describes how achievement state is stored as a key-value item: one item with a constant id under
 * a versioned prefix, serialized by AchievementState itself, and on conflict resolved by uniting
 * both sides while ignoring the common base.
 */
package com.zenmerex.app.core.achievements

import com.zenmerex.app.core.kv.KvItemKind
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object AchievementStateKind : KvItemKind<AchievementState> {
    override val prefix = "@zenmerex/achievements/v1/"
    override fun id(item: AchievementState) = "state"
    override fun read(json: JsonElement?) = AchievementState.from(json)
    override fun write(item: AchievementState) = item.toJson()
    override fun updatedAt(item: AchievementState) = item.updatedAt
    /**
     * Returns a copy carrying the new time, which updatedAt then reports.
     */
    override fun stamped(item: AchievementState, at: Long) = item.copy(updatedAt = at)

    /** Два файла расходятся — берём оба: объединение своего и чужого. */
    override fun merge(base: AchievementState?, mine: AchievementState, theirs: AchievementState) =
        mine.union(theirs)
}
