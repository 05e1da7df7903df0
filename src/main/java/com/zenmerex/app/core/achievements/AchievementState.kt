package com.zenmerex.app.core.achievements

import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Persisted state of the achievements; only version 1 of the JSON form is read or written.
 */
data class AchievementState(
    /** Earned achievements, keyed by ID. */
    val earned: Map<String, Earned> = emptyMap(),
    val pomodoros: Map<String, Long> = emptyMap(),
    val days: Map<String, Long> = emptyMap(),
    /** Marks keyed by ID; on merge the earliest one wins. */
    val marks: Map<String, Mark> = emptyMap(),
    /** When the view was last opened. Achievements found after this
     *  time are "new". */
    val openedAt: Long = 0,
    /** Last update time. */
    val updatedAt: Long = 0,
    /** Unknown fields, kept so they survive a round trip. */
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    /** True when there is an achievement found after the view was last opened. */
    val fresh: Boolean get() = earned.values.any { it.found > openedAt }

    /**
     * Extra fields come first so the known fields written after them win when names clash.
     */
    fun toJson(): JsonObject = JsonObject(extra + mapOf(
        "v" to JsonPrimitive(1),
        "id" to JsonPrimitive(ID),
        "earned" to JsonObject(earned.mapValues { it.value.toJson() }),
        "pomodoros" to JsonObject(pomodoros.mapValues { JsonPrimitive(it.value) }),
        "days" to JsonObject(days.mapValues { JsonPrimitive(it.value) }),
        "marks" to JsonObject(marks.mapValues { it.value.toJson() }),
        "openedAt" to JsonPrimitive(openedAt),
        "updatedAt" to JsonPrimitive(updatedAt),
    ))

    /**
     * Merges two state versions key by key: earned entries are merged, counters keep
     * the smaller value, marks keep the earliest one and times keep the latest.
     */
    fun union(other: AchievementState): AchievementState =
        AchievementState(
            earned = (earned.keys + other.earned.keys).associateWith {
                val a = earned[it]
                val b = other.earned[it]
                when {
                    // The key comes from the union of both key sets, so when a is null b is
                    // present.
                    a == null -> b!!
                    b == null -> a
                    else -> a.merged(b) ?: a
                }
            },
            pomodoros = pomodoros.minOf(other.pomodoros).keepLatest(POMODOROS_KEPT),
            days = days.minOf(other.days).keepLatest(DAYS_KEPT),
            marks = (marks.keys + other.marks.keys).associateWith {
                // The key is in at least one map, so the list is never empty and minBy cannot
                // throw.
                listOfNotNull(marks[it], other.marks[it]).minBy(Mark::at)
            },
            openedAt = maxOf(openedAt, other.openedAt),
            updatedAt = maxOf(updatedAt, other.updatedAt),
            extra = other.extra + extra,
        )

    companion object {
        const val ID = "state"
        const val PREFIX = "@zenmerex/achievements/v1/"
        // For example, "@zenmerex/achievements/v1/state".
        const val KEY = PREFIX + ID
        // On merge, counters beyond these limits are dropped, keeping those with the largest
        // values.
        const val POMODOROS_KEPT = 1_000
        const val DAYS_KEPT = 400

        // These must match the names toJson writes, or a known field would also be kept in extra.
        private val KNOWN = setOf("v", "id", "earned", "pomodoros", "days", "marks", "openedAt", "updatedAt")

        // Keys in only one map keep their value; shared keys keep the smaller one.
        private fun Map<String, Long>.minOf(other: Map<String, Long>): Map<String, Long> =
            (keys + other.keys).associateWith { listOfNotNull(this[it], other[it]).min() }

        /** Keeps the [max] entries with the largest values. */
        private fun Map<String, Long>.keepLatest(max: Int): Map<String, Long> =
            if (size <= max) this else entries.sortedBy { it.value }.takeLast(max).associate { it.key to it.value }

        fun from(json: JsonElement?): AchievementState? {
            val o = json.obj ?: return null
            // Any other version, or a missing one, gives null instead of a partial state.
            if (o["v"].long != 1L) return null
            // Entries whose value is not a number are dropped; a missing or non-object field gives
            // an empty map.
            fun longs(name: String) = o[name].obj?.mapNotNull { (k, v) -> v.long?.let { k to it } }?.toMap() ?: emptyMap()
            return AchievementState(
                earned = o["earned"].obj?.mapNotNull { (k, v) -> Earned.from(k, v)?.let { k to it } }?.toMap() ?: emptyMap(),
                pomodoros = longs("pomodoros"),
                days = longs("days"),
                marks = o["marks"].obj?.mapNotNull { (k, v) -> Mark.from(v)?.let { k to it } }?.toMap() ?: emptyMap(),
                openedAt = o["openedAt"].long ?: 0,
                updatedAt = o["updatedAt"].long ?: 0,
                extra = o.filterKeys { it !in KNOWN },
            )
        }
    }

    data class Mark(val at: Long, val ref: String? = null, val assistant: String? = null) {
        fun toJson(): JsonObject = JsonObject(buildMap {
            put("at", JsonPrimitive(at))
            ref?.let { put("ref", JsonPrimitive(it)) }
            assistant?.let { put("assistant", JsonPrimitive(it)) }
        })

        companion object {
            fun from(json: JsonElement?): Mark? {
                val o = json.obj ?: return null
                // A mark without a numeric "at" is rejected, so the caller drops it.
                return Mark(o["at"].long ?: return null, o["ref"].str, o["assistant"].str)
            }
        }
    }
}
