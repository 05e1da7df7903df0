/*
 * Searches transcripts for the lowercased query terms. It looks first in memory, then in the
 * on-disk cache, and, when deep is set, in a server fetch for each session. The searched set stops
 * the first two sources from scanning one session twice, but the deep sweep does not consult it.
 * Hits are de-duplicated by session and snippet, sorted newest first and capped at 300.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.platform.synchronizedList
import java.io.File
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.withLock

internal suspend fun HappierClient.searchMessagesBody(query: String, deep: Boolean): List<HappierClient.SearchHit> {
    // The query "  Foo  bar" splits into "", "foo" and "bar", and the filter drops the empty first
    // piece.
    val terms = query.lowercase(Locale.ROOT).split(Regex("\\s+")).filter { it.isNotBlank() }
    if (terms.isEmpty()) return emptyList()
    // Synchronized because the deep sweep's async tasks may append to it at the same time.
    val hits = synchronizedList(ArrayList<HappierClient.SearchHit>())
    val searched = HashSet<String>()
    // transcripts already held in memory first
    for ((sid, e) in transcripts) {
        if (e.value.rows.isNotEmpty()) { searched += sid; matchRows(sid, e.value.rows.values, terms, hits) }
    }
    // then the on-disk transcript cache, for known sessions not searched above
    cacheDir?.let { d ->
        File(d, "transcripts").listFiles().orEmpty()
            .filter { it.name.endsWith(".json") }
            .forEach { f ->
                val sid = f.name.removeSuffix(".json")
                // Skips sessions already matched from memory, and cache files for sessions not in
                // the session map.
                if (sid in searched || sid !in _sessions.value) return@forEach
                val msgs = readCache("transcripts/${f.name}")?.arr ?: return@forEach
                searched += sid
                matchRows(sid, msgs.mapNotNull { it.obj?.let { m -> decryptRow(sid, m, cacheIt = false) } }, terms, hits)
            }
    }
    if (deep) {
        // team doubles are left out of the per-session sweep
        val pending = _sessions.value.filterValues { !Assistants.isTeamDouble(it) }.keys
        // Sessions are fetched six at a time, with each batch finishing before the next starts.
        // Only the fetch itself is serialized by controlMutex.
        val sweep = pending.toList().chunked(6)
        for (batch in sweep) coroutineScope {
            batch.map { sid ->
                async {
                    // The body is newline-delimited JSON. Blank or unparsable lines are dropped,
                    // and a null body skips the session.
                    controlMutex.withLock { getText("/b/session/$sid/transcript") }.text
                        ?.split("\n")?.mapNotNull { ln ->
                            ln.trim().takeIf { it.isNotEmpty() }
                                ?.let { runCatching { hJson.parseToJsonElement(it).obj }.getOrNull() }
                                ?.let { decryptRow(sid, it, cacheIt = false, untrusted = false) }
                        }?.let { matchRows(sid, it, terms, hits) }
                }
            }.awaitAll()
        }
    }
    // Hits with no timestamp sort as 0.0, so they come last. distinctBy keeps the first copy of a
    // hit, so a memory hit wins over a cache hit, and a cache hit over a sweep hit.
    return hits.toList().distinctBy { "${it.sessionId}\u0000${it.snippet}" }.sortedWith(compareByDescending<HappierClient.SearchHit> { it.ts ?: 0.0 }).take(300)
}
