package com.zenmerex.app.core.plans

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The plan config blob stored under [KEY]: a versioned list of watchers plus any
 * unknown top-level keys carried through verbatim so a read–modify–write never drops a
 * field it doesn't understand.
 */
data class PlanSettings(
    val watchers: List<PlanWatcher> = emptyList(),
    /** Unknown top-level keys (other than `v` / `watchers`), preserved on write-back. */
    val extra: Map<String, JsonElement> = emptyMap(),
) {

    fun watcher(chat: String): PlanWatcher? = watchers.firstOrNull { it.chat == chat }

    /**
     * Immutably set (or remove) the watcher for [chat]. [at] is honoured only when given,
     * else an existing watcher's time survives, else the default. [since] is set once, when
     * a watcher is first added, and preserved thereafter. `on == false` (or a null
     * [machine]) removes the watcher. Other watchers and [extra] are carried through.
     */
    fun watch(
        chat: String,
        machine: String?,
        on: Boolean,
        at: String?,
        tz: String,
        now: Long,
    ): PlanSettings {
        // Filtering first means re-adding a chat replaces its watcher rather than duplicating it,
        // and moves it to the end of the list.
        val others = watchers.filterNot { it.chat == chat }
        // Removing a chat that has no watcher just returns an equal copy.
        if (!on || machine == null) return PlanSettings(others, extra)
        val existing = watcher(chat)
        // Only `at` and `since` fall back to the existing watcher. `tz` is always overwritten with
        // the caller's value.
        val next = PlanWatcher(
            chat = chat,
            machine = machine,
            at = at ?: existing?.at ?: DEFAULT_AT,
            tz = tz,
            since = existing?.since ?: now,
        )
        return PlanSettings(others + next, extra)
    }

    /** Serialize to the canonical v1 JSON blob, preserving [extra] keys. */
    fun toJson(): JsonObject {
        // Extra keys are copied first, so `v` and `watchers` always overwrite any same-named
        // entries.
        val map = LinkedHashMap<String, JsonElement>(extra)
        map["v"] = JsonPrimitive(1)
        map["watchers"] = JsonArray(
            watchers.map { w ->
                JsonObject(
                    buildMap<String, JsonElement> {
                        put("chat", JsonPrimitive(w.chat))
                        put("machine", JsonPrimitive(w.machine))
                        put("at", JsonPrimitive(w.at))
                        val tz = w.tz
                        // A null `tz` is left out, and [from] reads a missing key back as null.
                        if (tz != null) put("tz", JsonPrimitive(tz))
                        put("since", JsonPrimitive(w.since))
                    },
                )
            },
        )
        return JsonObject(map)
    }

    companion object {
        /** Storage key for the plan-settings blob. */
        const val KEY = "@zenmerex/plan-settings/v1"

        /** Default `at` (`"HH:MM"`) for a new watcher when none is given. */
        const val DEFAULT_AT = "09:00"

        /**
         * Only the shape is checked, so "99:99" still passes.
         */
        private val TIME = Regex("""^\d{2}:\d{2}$""")

        /** Parse the stored blob (or `null` when absent). Tolerant of malformed watcher entries. */
        fun from(e: JsonElement?): PlanSettings {
            // Null or non-object input yields empty settings with no extra keys.
            val obj = e as? JsonObject ?: return PlanSettings()
            val ws = (obj["watchers"] as? JsonArray)?.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // Entries missing a primitive `chat` or `machine` are silently dropped.
                val chat = o.contentOrNull("chat") ?: return@mapNotNull null
                val machine = o.contentOrNull("machine") ?: return@mapNotNull null
                // A malformed `at` becomes [DEFAULT_AT], and a missing or non-integer `since`
                // becomes 0.
                PlanWatcher(
                    chat = chat,
                    machine = machine,
                    at = o.contentOrNull("at")?.takeIf { TIME.matches(it) } ?: DEFAULT_AT,
                    tz = o.contentOrNull("tz"),
                    since = (o["since"] as? JsonPrimitive)?.longOrNull ?: 0L,
                )
            }.orEmpty()
            // Any stored `v` is discarded here, and [toJson] always writes 1.
            val extra = obj.filterKeys { it != "v" && it != "watchers" }
            return PlanSettings(ws, extra)
        }

        private fun JsonObject.contentOrNull(key: String): String? =
            (this[key] as? JsonPrimitive)?.contentOrNull
    }
}
