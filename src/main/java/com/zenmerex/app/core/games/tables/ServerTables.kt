package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.outbox.SendBackoff
import com.zenmerex.app.core.outbox.SendErrors
import com.zenmerex.app.core.outbox.SendFailure
import com.zenmerex.app.platform.writeReplacing
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Tables held on the relay (`/v1/zenmerex/tables`), with a local cache and
 * a queue of moves that wait for the connection.
 *
 * [get] and [post] are injected: the store itself does not know about the
 * wire.
 */
class ServerTables(
    private val get: suspend (path: String) -> JsonElement,
    private val post: suspend (path: String, body: JsonElement) -> JsonElement,
    private val scope: CoroutineScope? = null,
    /**
     * A file for the local cache, so tables are on screen before the server
     * answers. Without a file the cache is simply not used.
     */
    private val cacheFile: File? = null,
    /**
     * A file for moves already made but not yet delivered to the server, so
     * they survive a restart.
     */
    private val waitingFile: File? = null,
) {
    private val _items = MutableStateFlow<Map<String, TableItem>>(emptyMap())
    val items: StateFlow<Map<String, TableItem>> = _items.asStateFlow()

    /** Whether the table list has been loaded, or the relay turned out not to support tables. */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    /** Moves not yet delivered to the server, by table. Kept in [waitingFile]. */
    private val _waiting = MutableStateFlow<Map<String, List<JsonObject>>>(emptyMap())
    val waiting: StateFlow<Map<String, List<JsonObject>>> = _waiting.asStateFlow()

    /** Set by [seedPreviewWaiting] for previews. */
    private val _previewOffline = MutableStateFlow(false)
    val previewOffline: StateFlow<Boolean> = _previewOffline.asStateFlow()

    /** Preview: seed the waiting moves in memory only, without touching the files. */
    fun seedPreviewWaiting(moves: Map<String, List<JsonObject>>, offline: Boolean = true) {
        // Nothing is saved and no retry starts, so the seeded moves stay in memory only.
        _waiting.value = moves
        _previewOffline.value = offline
    }

    /** The apply counter and, per table, the counter at its last apply. */
    private val stamps = MutableStateFlow(0L to mapOf<String, Long>())

    /**
     * `sending` keeps one flush at a time; `saving` keeps writes of
     * [waitingFile] from overlapping, so an older copy can't overwrite a newer one.
     */
    private val sending = Mutex()
    private val saving = Mutex()

    /** A retry loop is already running — the flag keeps a single one per store. */
    private var retrying = false

    init {
        // Restore the cache and the waiting moves from disk; a broken file is ignored.
        cacheFile?.let { file ->
            if (file.isFile) runCatching {
                val arr = hJson.parseToJsonElement(file.readText()).getArr()
                // With duplicate ids the later entry wins. Entries that don't parse are skipped.
                _items.value = arr.orEmpty().mapNotNull(TableItem::from).associateBy { it.id }
            }
        }
        waitingFile?.let { file ->
            if (file.isFile) runCatching {
                // Entries that are not objects are dropped, and so are tables left with no moves.
                val map = hJson.parseToJsonElement(file.readText()).getObj().orEmpty()
                _waiting.value = map
                    .mapValues { (_, v) -> v.getArr().orEmpty().mapNotNull { it.getObj() } }
                    .filterValues { it.isNotEmpty() }
            }
        }
        // Moves restored from disk are retried in the background.
        if (_waiting.value.isNotEmpty()) retryLater()
    }

    fun table(id: String): TableItem? = _items.value[id]

    /**
     * Mark the relay as unsupported. [supported] becomes `false`, [loaded]
     * becomes `true`.
     */
    fun unsupported() {
        // Set before [loaded], so a reader that sees loaded already sees the support as false.
        _supported.value = false
        _loaded.value = true
    }

    /** Whether the relay supports tables. `null` — the support is not yet known. */
    private val _supported = MutableStateFlow<Boolean?>(null)
    val supported: StateFlow<Boolean?> = _supported.asStateFlow()

    /** Keep only the viewer's own entry in `open`. */
    private fun own(t: TableItem): TableItem = t.json["open"].getObj()?.let { open ->
        val mine = (t.json["viewer"] as? JsonPrimitive)?.content?.toIntOrNull()
        // A viewer that is missing or not an integer gives null, so every entry is dropped. A
        // viewer of "07" parses to 7 and keeps only the key "7", not "07".
        val kept = open.filterKeys { it == mine?.toString() }
        // The same instance is returned when nothing is trimmed.
        if (kept.size == open.size) t else TableItem(JsonObject(t.json + ("open" to JsonObject(kept))))
    } ?: t

    suspend fun load() {
        // The apply counter at the start: items applied while the request is
        // in flight are kept below.
        val stampAtStart = stamps.value.first
        // 404 on `/tables` means the relay does not host tables; any other
        // failure is passed on.
        val discovery = try {
            get("/v1/zenmerex/tables")
        } catch (e: HttpException) {
            // 404 is a normal outcome, not an error: [loaded] becomes true and nothing is thrown.
            if (e.code == 404) {
                unsupported()
                return
            }
            // The retry loop is restarted before rethrowing, since waiting moves would otherwise
            // sit until the next [load].
            if (_waiting.value.isNotEmpty()) retryLater()
            throw e
        }
        // Set only after a successful fetch; a thrown error leaves it unchanged.
        _supported.value = true
        val list = discovery["tables"].getArr().orEmpty()
            .mapNotNull { o -> TableItem.from(o)?.let(::own) }
        // compareAndSet on _items: an item applied meanwhile with a newer
        // updatedAt is kept over the snapshot's version.
        while (true) {
            val current = _items.value
            val merged = list.associate { item ->
                val local = current[item.id]
                item.id to (if (local != null && local.updatedAt > item.updatedAt) local else item)
            }
            // Local items missing from the snapshot are kept only if they
            // were applied after the request started.
            val now = stamps.value
            // Local items missing from the snapshot survive only if stamped after the request
            // began. With stampAtStart 5, an item applied at stamp 6 is kept, while one stamped 3
            // or never stamped (treated as -1) is dropped as deleted on the server.
            val pending = current.filterKeys { key ->
                key !in merged && (now.second[key] ?: -1L) > stampAtStart
            }
            // If [apply] changed _items meanwhile, the merge is redone from the new map.
            if (_items.compareAndSet(current, merged + pending)) break
        }
        _loaded.value = true
        save()
        flush()
    }

    /**
     * Put a table from the server into the store, unless a newer version of
     * it is already there.
     */
    fun apply(json: JsonElement?) {
        TableItem.from(json)?.let(::own)?.let { t ->
            // Moves still waiting are sent in the background.
            if (_waiting.value.isNotEmpty()) scope?.launch { flush() }
            while (true) {
                val current = stamps.value
                val (counter, seen) = current
                val next = counter + 1
                // The stamp is taken even when the local item turns out newer and is kept. [load]
                // only compares stamps, not whether the item was written.
                if (stamps.compareAndSet(current, next to (seen + (t.id to next)))) break
            }
            var written = false
            while (true) {
                val current = _items.value
                val local = current[t.id]
                // Strictly newer wins. With equal updatedAt the incoming table replaces the local
                // one.
                val merged = if (local != null && local.updatedAt > t.updatedAt) {
                    current
                } else {
                    written = true
                    current + (t.id to t)
                }
                if (_items.compareAndSet(current, merged)) break
            }
            if (written) save()
        }
    }

    suspend fun create(body: JsonObject): TableItem {
        val resp = post("/v1/zenmerex/tables", body)
        // Nothing is applied to the store unless the reply holds a table.
        val table = TableItem.from(resp["table"])
            ?: error("Сервер не создал стол")
        apply(resp["table"])
        return table
    }

    /**
     * Send an op for a table. A queueable op waits behind moves already
     * queued for the table, and is queued when the relay can't be reached.
     */
    suspend fun op(id: String, body: JsonObject): TableItem.Change {
        val op = body["op"].getStr()
        // A queueable op must not overtake earlier moves of the same table. So it joins the queue
        // whenever that table already has moves waiting, even with the relay reachable.
        if (op in QUEUEABLE) {
            val pending = _waiting.value[id].orEmpty()
            if (pending.isNotEmpty()) return queue(id, body)
        }
        try {
            val resp = post("/v1/zenmerex/tables/$id/op", body)
            apply(resp["table"])
            return TableItem.from(resp["table"])
                ?.let { TableItem.Change.Done(it) }
                ?: TableItem.Change.Refused("failed")
        } catch (e: Exception) {
            if (SendErrors.classify(e) == SendFailure.Transient) {
                // Non-queueable ops are not kept across a lost connection; the caller gets
                // Refused.
                if (op !in QUEUEABLE) return TableItem.Change.Refused("failed")
                return queue(id, body)
            } else {
                val code = (e as? HttpException)?.errorCode ?: "failed"
                AppLog.i("Tables", "the relay refused $op at $id: $code")
                // 404: the server no longer knows the table, so it is dropped.
                if (e is HttpException && e.code == 404) {
                    while (true) {
                        val current = _items.value
                        if (_items.compareAndSet(current, current - id)) break
                    }
                }
                // The local view is behind the server: fetch the table again.
                if (code == "stale" || code == "not_your_turn") refresh(id)
                return TableItem.Change.Refused(code)
            }
        }
    }

    /**
     * Add a move to the table's queue, keep it on disk and retry it in the
     * background.
     */
    private suspend fun queue(id: String, body: JsonObject): TableItem.Change {
        while (true) {
            val current = _waiting.value
            val next = current + (id to (current[id].orEmpty() + body))
            if (_waiting.compareAndSet(current, next)) break
        }
        saveWaiting()
        retryLater()
        // The move is only queued, so this is the table as it stands locally, without the move. A
        // table unknown locally reports Refused even though the move stays queued.
        return table(id)?.let { TableItem.Change.Done(it) }
            ?: TableItem.Change.Refused("failed")
    }

    /**
     * Background retry of the waiting moves with backoff, until the queue is
     * empty. Only one such loop runs at a time.
     */
    private fun retryLater() {
        // Without a scope there is no background retry; waiting moves go out only on [flush].
        val scope = scope ?: return
        synchronized(this) {
            if (retrying) return
            retrying = true
        }
        scope.launch {
            try {
                var attempt = 0
                while (true) {
                    // Checked before the delay, so the loop ends as soon as the queue empties. The
                    // first send waits delayMs(1).
                    if (_waiting.value.isEmpty()) return@launch
                    attempt += 1
                    delay(SendBackoff.delayMs(attempt))
                    flush()
                }
            } finally {
                // Cleared even on cancellation, so a later [retryLater] can start a fresh loop.
                synchronized(this@ServerTables) { retrying = false }
            }
        }
    }

    /** Send the waiting moves in order. A move refused for good is dropped
     *  and logged; on a transient failure the rest wait for [retryLater]. */
    suspend fun flush() {
        sending.withLock {
            // Keys are copied once. Tables queued during this flush wait for the next one, but
            // moves appended to a table being sent are still picked up, because the head is reread
            // each time.
            val idsWithWaitingMoves = _waiting.value.keys.toList()
            for (tableId in idsWithWaitingMoves) {
                while (true) {
                    val mine = _waiting.value[tableId]?.firstOrNull() ?: break
                    try {
                        val resp = post("/v1/zenmerex/tables/$tableId/op", mine)
                        apply(resp["table"])
                    } catch (e: Exception) {
                        val failed = SendErrors.classify(e)
                        if (failed == SendFailure.Transient) {
                            // The running retry loop keeps `retrying` true, so this starts nothing
                            // new from inside that loop. Returning leaves `withLock` and releases
                            // `sending`.
                            retryLater()
                            return
                        }
                        // This holds the op name, not an error code.
                        val code = mine["op"].getStr()
                        val codeErr = (e as? HttpException)?.errorCode
                        AppLog.i("Tables", "a waiting $code at $tableId was refused: $codeErr")
                    }
                    // A non-transient failure falls through to here, so a refused move is dropped
                    // just like a delivered one.
                    while (true) {
                        val current = _waiting.value
                        val queue = current[tableId].orEmpty()
                        // Drop only this one entry; equal moves later in the queue stay.
                        val pos = queue.indexOf(mine)
                        val rest = if (pos >= 0) queue.take(pos) + queue.drop(pos + 1) else queue
                        // Empty lists are removed, matching what [init] keeps.
                        val next = if (rest.isEmpty()) current - tableId
                            else current + (tableId to rest)
                        if (_waiting.compareAndSet(current, next)) break
                    }
                    // Written after every move, so a restart does not resend a move already
                    // delivered.
                    saveWaiting()
                }
            }
        }
    }

    /** Fetch one table again; a failure is ignored. */
    suspend fun refresh(id: String) {
        runCatching { apply(get("/v1/zenmerex/tables/$id")["table"]) }
    }

    private suspend fun saveWaiting() {
        val file = waitingFile ?: return
        saving.withLock {
            // The whole waiting state is written from a snapshot taken under the mutex.
            val snapshot = _waiting.value
            val obj = JsonObject(snapshot.mapValues { (_, moves) -> JsonArray(moves) })
            runCatching { writeReplacing(file, obj.toString()) }
                .onFailure { AppLog.w("Tables", "the waiting moves were not kept on this device", it) }
        }
    }

    private fun save() {
        val file = cacheFile ?: return
        // With a file but no scope the cache is never written.
        val scope = scope ?: return
        scope.launch {
            saving.withLock {
                // The items are taken under the mutex and written in the background.
                val snapshot = _items.value.values.map { it.json }
                runCatching {
                    writeReplacing(file, JsonArray(snapshot).toString())
                }.onFailure { AppLog.w("Tables", "the tables were not kept on this device", it) }
            }
        }
    }

    companion object {
        /** Ops that may wait in the queue when the relay can't be reached. */
        val QUEUEABLE = setOf("act", "say", "resign", "leave", "back", "look")

        /** A seat description for a table. */
        fun seat(
            kind: String,
            host: Boolean = false,
            pending: Boolean = false,
            assistant: String? = null,
            name: String? = null,
            agent: String? = null,
            look: JsonElement? = null,
        ): JsonObject = JsonObject(buildMap {
            put("kind", JsonPrimitive(kind))
            // False flags are left out of the seat, never written as false.
            if (host) put("host", JsonPrimitive(true))
            if (pending) put("pending", JsonPrimitive(true))
            assistant?.let { put("assistant", JsonPrimitive(it)) }
            name?.let { put("name", JsonPrimitive(it)) }
            agent?.let { put("agent", JsonPrimitive(it)) }
            look?.let { put("look", it) }
        })

        /** The body of an op (op + fields); null fields are left out. */
        fun body(op: String, vararg fields: Pair<String, Any?>): JsonObject = JsonObject(
            buildMap {
                put("op", JsonPrimitive(op))
                // Null values are skipped. List elements go through string templates, so listOf(1,
                // null) becomes ["1", "null"].
                for ((k, v) in fields) when (v) {
                    null -> {}
                    is JsonElement -> put(k, v)
                    is String -> put(k, JsonPrimitive(v))
                    is Number -> put(k, JsonPrimitive(v))
                    is Boolean -> put(k, JsonPrimitive(v))
                    is List<*> -> put(k, JsonArray(v.map { JsonPrimitive("$it") }))
                    else -> put(k, JsonPrimitive(v.toString()))
                }
            },
        )
    }
}
