/*
 * Fetches a film's Wikipedia page summaries and merges them into one WikiFacts. It asks for the
 * Russian page first and for the English page only when the Russian answer lacks an extract or an
 * image. Results sit in an insertion-ordered map, where empty results stay fresh for a day and
 * found ones for thirty days. On the first get the map is filled from the optional file, and it is
 * rewritten in full after each stored result; map and file are touched under a lock on the map,
 * while requests run outside it.
 */
package com.zenmerex.app.core.movies

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.platform.nowMs
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** Wikipedia REST page summaries: ru first, en the fallback; answers are cached and optionally kept in a file. */
class WikiSummaries(
    private val file: File? = null,
    private val fetch: suspend (String) -> JsonElement = { Http.request("GET", it, null, headers = mapOf(
        "User-Agent" to USER_AGENT, "Accept" to "application/json")) },
    private val now: () -> Long = { nowMs() },
) {
    // answered is false only when the request failed or returned something other than an object,
    // so that case is never cached.
    private class Part(val extract: String?, val imageUrl: String?, val pageUrl: String?,
                       val lang: String, val answered: Boolean = true)
    private class Entry(val at: Long, val facts: WikiFacts?)

    private val kept = LinkedHashMap<String, Entry>()
    private var read = false

    suspend fun get(film: FoundMovie): WikiFacts? {
        // Wikidata 42 gives "Q42"; without an id the key is both titles, such as "Title|null".
        val key = film.wikidata?.let { "Q$it" } ?: "${film.ruWiki}|${film.enWiki}"
        if (film.ruWiki == null && film.enWiki == null) return null
        val now = now()
        synchronized(kept) {
            loadFile()
            val held = kept[key]
            // A cached miss written 25 hours ago is past DAY and is fetched again, while found
            // facts last up to MONTH.
            if (held != null && now - held.at < if (held.facts == null) DAY else MONTH)
                return held.facts
        }

        val ru = film.ruWiki?.let { summary("ru", it) }
        // English is also asked when there is no Russian title, since ru is then null.
        val en = if (ru?.extract == null || ru.imageUrl == null)
            film.enWiki?.let { summary("en", it) } else null
        val facts = merge(ru, en)

        // Results from failed requests are not stored, so a later call retries them; two 404s
        // store a miss.
        if (facts != null || ru?.answered == true || en?.answered == true) synchronized(kept) {
            // Removing first moves the key to the end, so the trim below drops the least recently
            // written of the more than KEEP entries.
            kept.remove(key); kept[key] = Entry(now, facts)
            while (kept.size > KEEP) kept.remove(kept.keys.first())
            save()
        }
        return facts
    }

    private fun merge(ru: Part?, en: Part?): WikiFacts? {
        // Text and image may come from different languages; a Russian extract plus an English
        // image keeps the Russian page link and lang.
        val base = ru?.takeIf { it.extract != null } ?: en?.takeIf { it.extract != null }
        val image = ru?.takeIf { it.imageUrl != null } ?: en?.takeIf { it.imageUrl != null }
        if (base == null && image == null) return null
        val from = base ?: image!!
        return WikiFacts(base?.extract, image?.imageUrl, from.pageUrl, from.lang)
    }

    private suspend fun summary(lang: String, title: String): Part {
        // Spaces become underscores before UTF-8 percent-encoding.
        val slug = URLEncoder.encode(title.replace(' ', '_'), "UTF-8").replace("+", "%20")
        val url = "https://$lang.wikipedia.org/api/rest_v1/page/summary/$slug"
        return try {
            val root = fetch(url) as? JsonObject ?: return Part(null, null, null, lang, false)
            // A disambiguation page counts as answered but carries no content.
            if (summaryStr(root["type"]) == "disambiguation") return Part(null, null, null, lang)
            val page = summaryStr(
                (root["content_urls"] as? JsonObject)?.get("desktop").let { (it as? JsonObject)?.get("page") })
            // Only https thumbnails and page links are kept; others become null.
            val thumb = summaryStr((root["thumbnail"] as? JsonObject)?.get("source"))
                ?.takeIf { it.startsWith("https://") }
            Part(summaryStr(root["extract"]),
                thumb, page?.takeIf { it.startsWith("https://") }, lang)
        } catch (e: HttpException) {
            // A missing page is an answer, so it can be cached as a miss.
            if (e.code == 404) Part(null, null, null, lang, true).also { return it }
            AppLog.w("Movies", "Wikipedia answered ${e.code}", e)
            Part(null, null, null, lang, false)
        } catch (e: Exception) {
            // Cancellation is rethrown so the calling coroutine still stops.
            if (e is CancellationException) throw e
            Part(null, null, null, lang, false)
        }
    }

    private fun summaryStr(e: JsonElement?): String? =
        (e as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    private fun loadFile() {
        if (read) return
        // The flag is set before parsing, so a broken file is read once and any entries parsed
        // before the failure stay.
        read = true
        val f = file ?: return
        if (!f.isFile) return
        try {
            val arr = HJson.parseToJsonElement(f.readText()) as JsonArray
            for (e in arr) {
                val obj = e as? JsonObject ?: continue
                val key = (obj["k"] as? JsonPrimitive)?.contentOrNull ?: continue
                val at = (obj["at"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: continue
                // Any "none" field marks a cached miss, whatever its value.
                val none = obj["none"] != null
                val facts = if (none) null else WikiFacts(
                    (obj["x"] as? JsonPrimitive)?.contentOrNull,
                    (obj["i"] as? JsonPrimitive)?.contentOrNull,
                    (obj["p"] as? JsonPrimitive)?.contentOrNull,
                    (obj["l"] as? JsonPrimitive)?.contentOrNull,
                )
                kept[key] = Entry(at, facts)
            }
        } catch (_: Throwable) {}
    }

    private fun save() {
        val f = file ?: return
        try {
            val arr = JsonArray(kept.map { (key, e) ->
                buildJsonObject {
                    // The time is written as a string, which loadFile reads back with
                    // toLongOrNull.
                    put("k", key); put("at", e.at.toString())
                    if (e.facts == null) put("none", JsonPrimitive(true)) else {
                        e.facts.extract?.let { put("x", it) }
                        e.facts.imageUrl?.let { put("i", it) }
                        e.facts.pageUrl?.let { put("p", it) }
                        e.facts.lang?.let { put("l", it) }
                    }
                }
            })
            f.parentFile?.mkdirs()
            // Write failures are ignored; the map keeps the entries in memory.
            f.writeText(arr.toString())
        } catch (_: Throwable) {}
    }

    companion object {
        // 86400000 ms: 24 hours.
        private const val DAY = 24L * 60 * 60 * 1000
        /**
         * Thirty days, 2,592,000,000 ms.
         */
        private const val MONTH = 30L * DAY
        const val KEEP = 300
        const val USER_AGENT = "ZenmeRex/1.0 (https://maker.example; contact@maker.example) Films"
    }
}
