/*
 * Holds one game remark tied to a side, a ply and a time, read from and written to JSON with
 * unread keys kept in [extra].
 */
package com.zenmerex.app.core.games

import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** One remark in a game. Read leniently: unknown keys go in [extra] and are
 *  written back unchanged instead of being dropped on the next save. */
data class GameSay(
    val side: Side,
    val text: String,
    val ply: Int,
    val at: Long,
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    /**
     * True if the stored end flag reads "true" (as a boolean or a string) or the remark is
     * strictly later than the result; e.g. at 500 against result.at 400 gives true, and with no
     * result only the flag counts.
     */
    fun afterEnd(result: GameResult?): Boolean =
        (extra["end"] as? JsonPrimitive)?.content == "true" || (result != null && at > result.at)

    fun toJson(): kotlinx.serialization.json.JsonObject {
        // Known fields are set after copying extra, so they overwrite any same-named extra keys.
        val o = kotlinx.serialization.json.JsonObject(extra).toMutableMap()
        o["side"] = kotlinx.serialization.json.JsonPrimitive(side.key)
        o["text"] = kotlinx.serialization.json.JsonPrimitive(text)
        o["ply"] = kotlinx.serialization.json.JsonPrimitive(ply)
        o["at"] = kotlinx.serialization.json.JsonPrimitive(at)
        return kotlinx.serialization.json.JsonObject(o)
    }

    companion object {
        fun from(json: JsonElement?): GameSay? {
            val o = json.obj ?: return null
            // A non-object, an unrecognised side or missing text yields null; ply and at default
            // to 0.
            val side = Side.of(o["side"].str) ?: return null
            val text = o["text"].str ?: return null
            return GameSay(
                side,
                text,
                o["ply"].long?.toInt() ?: 0,
                o["at"].long ?: 0L,
                o - setOf("side", "text", "ply", "at"),
            )
        }
    }
}
