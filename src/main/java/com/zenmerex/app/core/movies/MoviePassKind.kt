package com.zenmerex.app.core.movies

import com.zenmerex.app.core.kv.KvItemKind
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Вид KV-хранилища для правил «уже видели». Хранилище разбито на шестнадцать шардов — по
 * hex-символу после префикса.
 *
 * Правило хранит, сколько раз фильм отсмотрели, поэтому слияние у него своё.
 */
object MoviePassKind : KvItemKind<MoviePass> {
    const val PREFIX = "@zenmerex/movie-pass/v1/"

    override val prefix = PREFIX

    /**
     * One shard per lowercase hex digit, the same alphabet idOf produces.
     */
    override val shards = "0123456789abcdef".map { PREFIX + it }

    override fun id(item: MoviePass) = item.id

    override fun write(item: MoviePass): JsonObject = buildJsonObject {
        put("v", JsonPrimitive(1))
        put("key", JsonPrimitive(item.key))
        put("at", JsonPrimitive(item.at))
        put("updatedAt", JsonPrimitive(item.updatedAt))
        // Stored under "n", not "count". Read falls back to 1 when the key is absent.
        put("n", JsonPrimitive(item.count))
    }

    override fun read(json: JsonElement?): MoviePass? {
        val o = json as? JsonObject ?: return null
        // Any other format version, or a missing one, makes the record unreadable rather than
        // misread.
        if ((o["v"] as? JsonPrimitive)?.intOrNull != 1) return null
        val key = (o["key"] as? JsonPrimitive)?.contentOrNull ?: return null
        val at = (o["at"] as? JsonPrimitive)?.longOrNull ?: return null
        // Without updatedAt, the viewing time serves as the modification time for merging.
        val updatedAt = (o["updatedAt"] as? JsonPrimitive)?.longOrNull ?: at
        // Старая запись не пишет счётчика — это был один просмотр, и пауза у неё осталась прежняя.
        val count = (o["n"] as? JsonPrimitive)?.intOrNull?.coerceAtLeast(1) ?: 1
        // Stored counts of zero or below come back as 1, so the pause is never shorter than three
        // days.
        return MoviePass(key, at, updatedAt, count)
    }

    override fun updatedAt(item: MoviePass) = item.updatedAt

    /**
     * Only the timestamp changes, and the view count survives restamping.
     */
    override fun stamped(item: MoviePass, at: Long) = item.copy(updatedAt = at)

    // Побеждает более свежая запись, а счётчик берётся больший из двух.
    override fun merge(base: MoviePass?, mine: MoviePass, theirs: MoviePass): MoviePass =
        (if (theirs.updatedAt > mine.updatedAt) theirs else mine)
            .copy(count = maxOf(mine.count, theirs.count))
}
