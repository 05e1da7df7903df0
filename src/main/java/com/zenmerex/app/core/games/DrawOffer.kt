/*
 * Holds an offer of a draw (side, ply and time) and converts it to and from a JSON object. Unknown
 * keys are kept in extra, so reading an offer and writing it back preserves them.
 */
package com.zenmerex.app.core.games

import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Запрос на ничью. */
data class DrawOffer(
    val side: Side,
    val ply: Int,
    val at: Long,
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    fun toJson(): JsonObject =
        JsonObject(
            buildMap {
                // Extra goes in first so that the three known keys overwrite any entries in it
                // with the same names.
                putAll(extra)
                put("side", JsonPrimitive(side.key))
                put("ply", JsonPrimitive(ply))
                put("at", JsonPrimitive(at))
            },
        )

    companion object {
        fun from(json: JsonElement?): DrawOffer? {
            val o = getObj(json) ?: return null
            // A missing or unknown side rejects the whole offer, while a missing ply or at falls
            // back to 0.
            val side = Side.of(getStr(o["side"])) ?: return null
            return DrawOffer(
                side = side,
                ply = getLong(o["ply"])?.toInt() ?: 0,
                at = getLong(o["at"]) ?: 0,
                extra = o - setOf("side", "ply", "at"),
            )
        }
    }
}
