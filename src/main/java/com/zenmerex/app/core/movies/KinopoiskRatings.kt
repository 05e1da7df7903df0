/*
 * Looks up Kinopoisk ratings by film id, caching each answer in an insertion-ordered map capped at
 * KEEP entries and optionally mirrored to a JSON file. get loads the file once under the map's
 * lock, serves a fresh entry if there is one, and otherwise fetches the informer XML, parses it
 * and stores the result. A "no rating" answer is cached too, while a failed fetch returns null and
 * stores nothing.
 */
package com.zenmerex.app.core.movies

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.platform.nowMs
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

class KinopoiskRatings(
    private val file: File? = null,
    private val fetch: suspend (String) -> ByteArray = { url ->
        Http.getBytes(url, null, mapOf("User-Agent" to "ZenmeRex/1.0 (https://app.example; dev@app.example) Films"))
    },
    private val now: () -> Long = ::nowMs,
) {
    // at is the fetch time in milliseconds from now(); a null value records that no rating was
    // found.
    private class Entry(val at: Long, val value: KinopoiskRating?)

    // Guarded by synchronized(kept); its first key is always the least recently stored, which
    // eviction relies on.
    private val kept = LinkedHashMap<String, Entry>()
    // Set before reading, so a missing or broken file is never retried.
    private var read = false

    suspend fun get(kinopoiskId: Long): KinopoiskRating? {
        val key = kinopoiskId.toString()
        val time = now()

        val hit = synchronized(kept) {
            load()
            kept[key]?.takeIf { kept ->
                // A missing rating is rechecked after a day, a found one after a week.
                time - kept.at < if (kept.value == null) DAY else WEEK
            }
        }
        if (hit != null) return hit.value

        // The network call runs outside the lock, so other lookups are not held up while it waits.
        val fetched = try {
            fetch("https://rating.kinopoisk.ru/$kinopoiskId.xml")
        } catch (error: Exception) {
            // Cancellation is rethrown so the caller's coroutine still stops instead of seeing a
            // logged failure.
            if (error is CancellationException) throw error
            AppLog.w("Movies", "the rating informer did not answer", error)
            return null
        }
        val value = parse(fetched.decodeToString())
        synchronized(kept) {
            // Removing first moves the key to the end of the order; a plain put would keep its old
            // position.
            kept.remove(key)
            kept[key] = Entry(time, value)
            // With KEEP 300, storing a 301st key drops the oldest one.
            while (kept.size > KEEP) kept.remove(kept.keys.first())
            save()
        }
        return value
    }

    private fun load() {
        if (read) return
        read = true
        val source = file ?: return
        if (!source.isFile) return
        // Rows without k or a numeric at are skipped; a parse error keeps the rows read before it.
        runCatching {
            val rows = HJson.parseToJsonElement(source.readText()) as JsonArray
            for (row in rows.filterIsInstance<JsonObject>()) {
                val key = row.str("k") ?: continue
                val at = row.str("at")?.toLongOrNull() ?: continue
                val value = row.str("r")?.let { KinopoiskRating(it, row.str("v")?.toLongOrNull()) }
                kept[key] = Entry(at, value)
            }
        }
    }

    private fun JsonObject.str(field: String): String? =
        (this[field] as? JsonPrimitive)?.contentOrNull

    private fun save() {
        val source = file ?: return
        runCatching {
            source.parentFile?.mkdirs()
            val rows = kept.map { (key, entry) ->
                buildJsonObject {
                    put("k", key)
                    // Numbers are written as strings and read back with toLongOrNull.
                    put("at", entry.at.toString())
                    entry.value?.let {
                        put("r", it.rating)
                        it.votes?.let { vote -> put("v", vote.toString()) }
                    }
                }
            }
            source.writeText(JsonArray(rows).toString())
        }
    }

    companion object {
        const val KEEP = 300
        private const val DAY = 24L * 60 * 60 * 1000
        private const val WEEK = 7 * DAY

        // Only the <kp_rating> tag of the informer's document is read.
        private val KP = Regex("<kp_rating(?:\\s+num_vote=\"(\\d+)\")?\\s*>\\s*(\\d{1,2}(?:\\.\\d+)?)\\s*</kp_rating>")

        // A rating outside (0, 10] counts as none.
        fun parse(xml: String): KinopoiskRating? {
            val found = KP.find(xml) ?: return null
            val rating = found.groupValues[2].toDoubleOrNull()?.takeIf { it > 0 && it <= 10 }
                ?: return null
            // For example, 7.46 becomes 74.6, rounds to 75 and yields "7.5".
            val rounded = Math.rint(rating * 10) / 10
            return KinopoiskRating(
                rating = rounded.toString(),
                votes = found.groupValues[1].toLongOrNull(),
            )
        }
    }
}
