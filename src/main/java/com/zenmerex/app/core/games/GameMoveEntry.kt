/*
 * Converts one move entry between a JSON object and typed fields, keeping every key other than
 * "m", "at" and "by" in extra so a round trip preserves them.
 */
package com.zenmerex.app.core.games

import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Typed view of a single move entry. */
data class GameMoveEntry(
    val m: String,
    val at: Long,
    val by: String? = null,
    /** all other keys preserved verbatim. */
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    fun toJson(): JsonObject {
        // Copies extra first so the typed fields written after it override any same-named keys.
        val out = LinkedHashMap(extra)
        out["m"] = JsonPrimitive(m)
        out["at"] = JsonPrimitive(at)
        // A null by drops any stray "by" from extra.
        if (by != null) out["by"] = JsonPrimitive(by) else out.remove("by")
        return JsonObject(out)
    }

    companion object {
        fun from(json: JsonElement): GameMoveEntry? {
            val obj = json.obj ?: return null
            // Returns null without a string "m"; a missing "at" becomes 0.
            val m = obj["m"].str ?: return null
            return GameMoveEntry(
                m = m,
                at = obj["at"].long ?: 0L,
                by = obj["by"].str,
                extra = obj - setOf("m", "at", "by"),
            )
        }
    }
}
