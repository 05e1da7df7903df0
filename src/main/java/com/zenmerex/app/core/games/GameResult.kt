/*
 * Records how a game ended and reads it back from JSON, keeping unknown fields in extra so they
 * survive a round trip. winner is written as JSON null when absent. from needs a winner key that
 * is either null or a value Side.of recognises, plus a reason.
 */
package com.zenmerex.app.core.games

import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class GameResult(
    val winner: Side?,
    val reason: String,
    val ply: Int,
    val at: Long,
    val by: String? = null,
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    fun toJson(): JsonObject = JsonObject(buildMap {
        putAll(extra)
        put("winner", winner?.let { JsonPrimitive(it.key) } ?: JsonNull)
        put("reason", JsonPrimitive(reason))
        put("ply", JsonPrimitive(ply))
        put("at", JsonPrimitive(at))
        if (by != null) put("by", JsonPrimitive(by)) else remove("by")
    })

    companion object {
        fun from(json: JsonElement?): GameResult? {
            val obj = json.obj ?: return null
            // A missing winner key rejects the object, while an explicit null is accepted as no
            // winner.
            val winner = obj["winner"] ?: return null
            if (winner !is JsonNull && Side.of(winner.str) == null) return null
            return GameResult(
                winner = Side.of(winner.str),
                reason = obj["reason"].str ?: return null,
                ply = obj["ply"].long?.toInt() ?: 0,
                at = obj["at"].long ?: 0L,
                by = obj["by"].str,
                extra = obj - setOf("winner", "reason", "ply", "at", "by"),
            )
        }
    }
}
