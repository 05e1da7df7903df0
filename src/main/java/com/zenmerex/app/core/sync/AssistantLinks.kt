package com.zenmerex.app.core.sync

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.crypto.getHJson
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.platform.writeReplacing
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Keeps track of which assistant session opened each child session. The links are learned from the spawns in the
 * parent's messages and from the child's own metadata, and are remembered in a file.
 */
class AssistantLinks(
    private val client: HappierClient,
    // Where the links are written, or null to keep them in memory only.
    private val file: File?,
) {
    data class Link(val childId: String, val parentId: String, val at: Long)

    /** child -> link. */
    private val _links = MutableStateFlow<Map<String, Link>>(emptyMap())
    val links: StateFlow<Map<String, Link>> = _links

    /** Sessions a working assistant has contacted, to the id of that assistant. */
    private val _watched = MutableStateFlow<Map<String, String>>(emptyMap()) // contactId -> parentId
    val watched: StateFlow<Map<String, String>> = _watched

    /** The newest messages already read, per parent session, by message id, at most WINDOW of them. */
    private val windows = ConcurrentHashMap<String, Map<String, RawMessage>>() // parentId -> messageId -> message

    /** The seq of each session at the time it was last read. */
    private val seen = ConcurrentHashMap<String, Long>() // sessionId -> seq

    /** Lets only one refresh run at a time. */
    private val lock = Mutex()

    fun start(scope: CoroutineScope) {
        // Loads before collecting, so the saved links and seen apply to the first emission.
        load()
        scope.launch {
            client.sessions.collect { all ->
                adoptAssigned(all.values)
                val changed = all.values.filter { Assistants.isAssistant(it) }
                // An assistant that is no longer working stops listening to what it contacted.
                changed.filter { !it.isWorking }.forEach { dropContacts(it.id) }
                // Only the assistants whose seq changed since they were last read.
                val fresh = changed.filter { seen[it.id] != it.seq }
                // Nothing new to read, so the delay is skipped.
                if (fresh.isEmpty()) return@collect
                // Lets a burst of updates settle before reading.
                delay(2000)
                lock.withLock {
                    // A failure in one assistant is logged and the others still run; its seen is
                    // not updated, so it is tried again on a later emission.
                    fresh.forEach { a ->
                        runCatching { refresh(a) }.onFailure { AppLog.w(TAG, "assistant links", it) }
                    }
                }
            }
        }
    }

    /** The agent this worker was laid out by, or null. */
    fun parentOf(sessionId: String): String? = links.value[sessionId]?.parentId

    /**
     * Adopts the parent named in each session's own metadata. A link that is already there wins.
     */
    internal fun adoptAssigned(sessions: Collection<SessionInfo>) {
        val known = _links.value
        val found = sessions.mapNotNull { s ->
            val parent = assignedBy(s.metadata)?.takeIf { !(known.containsKey(s.id) || it == s.id) }
                ?: return@mapNotNull null
            // A session that names itself is skipped, and so is one that already has a link in the
            // snapshot taken above.
            s.id to parent
        }
        if (found.isEmpty()) return
        val now = System.currentTimeMillis()
        while (true) {
            val cur = _links.value
            val add = found.filter { it.first !in cur }.associate { (child, parent) -> child to Link(child, parent, now) }
            // Re-filters against the current map on every retry, so a link added in between is
            // kept and never overwritten.
            if (_links.compareAndSet(cur, cur + add)) break
        }
        save()
    }

    /** Reads the new messages of one session and learns the links from them. */
    private suspend fun refresh(a: SessionInfo) {
        // Takes the newest copy of the session, so seen records the seq as of this refresh rather
        // than the one at collection time.
        val parent = client.sessions.value[a.id] ?: a
        val window = windows[a.id] ?: emptyMap()
        val fresh = mutableListOf<RawMessage>()
        if (window.isNotEmpty()) {
            // Reads what came after the newest message already in the window, at most ten pages.
            var after: Long? = window.values.maxOf { it.seq }
            // The first fetch counts as page one, so at most 10 × 200 = 2,000 rows are read per
            // refresh.
            var pages = 1
            while (true) {
                val (rows, more) = client.fetchRows(a.id, afterSeq = after, limit = 200)
                fresh += rows
                if (!more || rows.isEmpty()) break
                if (pages >= 10) break
                pages++
                after = rows.maxOf { it.seq }
            }
        } else {
            // Nothing in memory yet: reads back from the newest page until a seq already seen, at most FIRST_PAGES
            // pages.
            val (first, more0) = client.fetchRows(a.id, limit = PAGE)
            fresh += first
            var more = more0
            var rows = first
            val knownMax = seen[a.id] ?: 0L
            // The first page plus up to three more, each of PAGE rows: 4 × 150 = 600, which is
            // exactly WINDOW.
            for (i in 1 until FIRST_PAGES) {
                if (!more || rows.isEmpty()) break
                val min = rows.minOf { it.seq }
                // On a first run knownMax is 0, so only the page limit or the end of the history
                // stops the reading.
                if (min <= knownMax) break // reached messages already read
                val (next, nextMore) = client.fetchRows(a.id, beforeSeq = min, limit = PAGE)
                rows = next
                more = nextMore
                fresh += rows
            }
        }
        // Writes down that it has been read, so it doesn't start again after a restart.
        seen[a.id] = parent.seq

        learn(parent, fresh)
        save()
    }

    /**
     * Adds the rows to the parent's window and reads the spawns and contacts from the whole window.
     */
    fun learn(parent: SessionInfo, rows: Collection<RawMessage>) {
        val keep = windows[parent.id] ?: emptyMap()
        // A row whose id is already in the window replaces the stored one.
        var next = keep + rows.associate { it.id to slim(it) }
        // Keeps only the newest WINDOW messages.
        if (next.size > WINDOW) next = next.values.sortedByDescending { it.seq }.take(WINDOW).associateBy { it.id }
        windows[parent.id] = next

        // Reads the whole window rather than only the new rows, so spawns and contacts from
        // earlier reads still count.
        val d = Delegations.read(ChatNormalizer.normalize(next.values.toList()), parent.id, parent.isWorking)
        if (d.spawns.isNotEmpty()) {
            var added = false
            while (!added) {
                val cur = _links.value
                val now = System.currentTimeMillis()
                val add = d.spawns.filter { it.childId !in cur }
                    .associate { it.childId to Link(it.childId, parent.id, now) }
                added = _links.compareAndSet(cur, cur + add)
            }
        }
        // The contacts of this parent are replaced by the ones just read.
        while (true) {
            val cur = _watched.value
            // A contact named by two parents ends up under whichever parent was learned last.
            val next = cur.filterValues { it != parent.id } + d.contacts.associateWith { parent.id }
            if (_watched.compareAndSet(cur, next)) break
        }
    }

    /** Learns the links from the transcripts the client already holds. */
    fun learnFromTranscripts() {
        adoptAssigned(client.sessions.value.values)
        client.sessions.value.values.filter { Assistants.isAssistant(it) }.forEach { a ->
            val rows = client.transcript(a.id).value.rows.values
            // A session with an empty transcript keeps the window it already has.
            if (rows.isNotEmpty()) learn(a, rows)
        }
        save()
    }

    /** Stops listening to whatever an assistant contacted, once its turn is over. */
    private fun dropContacts(parentId: String) {
        // Leaves the map untouched when this parent has no contacts.
        if (parentId !in _watched.value.values) return
        while (true) {
            val cur = _watched.value
            if (_watched.compareAndSet(cur, cur.filterValues { it != parentId })) break
        }
    }

    private fun load() {
        // With no file, or no file on disk, the links stay empty.
        val f = file?.takeIf { it.exists() } ?: return
        // A file that cannot be read or parsed is ignored and nothing is loaded.
        val obj = runCatching { getObj(getHJson().parseToJsonElement(f.readText())) }.getOrNull() ?: return
        _links.value = getObj(obj["links"]).orEmpty().mapNotNull { (child, v) ->
            val parent = getStr(v["p"]) ?: return@mapNotNull null
            // A link saved without "at" gets 0.
            child to Link(child, parent, getLong(v["at"]) ?: 0L)
        }.toMap()
        // Restoring seen keeps unchanged assistants from being read again after a restart.
        getObj(obj["seen"]).orEmpty().forEach { (id, v) -> getLong(v)?.let { seen[id] = it } }
    }

    /**
     * Writes come from the collector and from adoptAssigned, so they are serialized to keep the
     * file whole.
     */
    @Synchronized
    private fun save() {
        val f = file ?: return
        val links = _links.value.mapValues { (_, l) -> JsonObject(mapOf("p" to JsonPrimitive(l.parentId), "at" to JsonPrimitive(l.at))) }
        val sn = seen.mapValues { (_, v) -> JsonPrimitive(v) }
        runCatching {
            writeReplacing(
                f,
                getHJson().encodeToString(
                    JsonElement.serializer(),
                    JsonObject(mapOf("v" to JsonPrimitive(1), "links" to JsonObject(links), "seen" to JsonObject(sn))),
                ),
            )
        }.onFailure { AppLog.w(TAG, "the links were not written", it) }
    }

    companion object {
        private const val TAG = "AssistantLinks"
        // Most messages kept per parent window.
        private const val WINDOW = 600
        private const val PAGE = 150
        // Most pages read back for a session that is not in memory yet.
        private const val FIRST_PAGES = 4

        /**
         * The metadata key under which a session names the session that assigned it.
         */
        const val ASSIGNED_BY_META = "homeagentAssignedByV1"

        /**
         * Surrounding spaces are trimmed, and a blank id counts as none, so "  ab " gives "ab" and
         * "  " gives null.
         */
        fun assignedBy(metadata: JsonObject?): String? =
            getStr(metadata?.get(ASSIGNED_BY_META)?.get("sessionId"))?.trim()?.takeIf { it.isNotEmpty() }

        /**
         * The longest string that is still kept whole in a stored message; longer ones are cut to this length.
         */
        const val TEXT_MAX = 16_384

        /**
         * Cuts the over-long strings out of a message's body, or returns the message as it is.
         */
        internal fun slim(row: RawMessage): RawMessage {
            // Returns the same instance when no string is over TEXT_MAX.
            if (!longText(row.body)) return row
            // cut turns an object into an object, so the cast holds.
            return row.copy(body = row.body?.let { cut(it) as JsonObject })
        }

        private fun longText(e: JsonElement?): Boolean = when (e) {
            is JsonObject -> e.values.any { longText(it) }
            is JsonArray -> e.any { longText(it) }
            is JsonPrimitive -> e.isString && e.content.length > TEXT_MAX
            else -> false
        }

        /**
         * Subtrees without long strings are returned as they are, not rebuilt.
         */
        private fun cut(e: JsonElement): JsonElement = when (e) {
            is JsonObject -> if (!longText(e)) e else JsonObject(e.mapValues { (_, v) -> cut(v) })
            is JsonArray -> if (!longText(e)) e else JsonArray(e.map { cut(it) })
            is JsonPrimitive -> if (e.isString && e.content.length > TEXT_MAX)
                // take counts UTF-16 chars, so a 20,000-char string keeps its first 16,384.
                JsonPrimitive(e.content.take(TEXT_MAX)) else e
        }
    }
}
