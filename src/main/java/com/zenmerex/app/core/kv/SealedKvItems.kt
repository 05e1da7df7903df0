package com.zenmerex.app.core.kv

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.platform.nowMs
import com.zenmerex.app.platform.writeReplacing
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/** Three-way merge for text blobs: if only one side changed, that side wins; if both changed,
 *  the text mine added past [base] is appended to theirs. */
fun mergeText(base: String?, mine: String?, theirs: String?): String? = when {
  mine == base -> theirs   // only theirs moved
  theirs == base -> mine   // only mine moved
  else -> {     // diverged on both sides: mine's unique tail (what it added past the shared base) rides theirs
    val tail = (mine ?: "").removePrefix(base ?: "").trim().takeIf(String::isNotEmpty)
    listOfNotNull(theirs?.trimEnd(), tail).joinToString("\n\n")
  }
}

/**
 * The members of one kind, kept sealed in the account's key-value relay.
 *
 * Every change is stamped and kept here until the relay accepts it. A change the relay refuses
 * because another device wrote first is merged with what is there ([KvItemKind.merge]) and sent
 * again. Rows that other devices wrote are taken in with [applyChanges].
 */
class SealedKvItems<T : Any>(
    private val kv: AccountKv,
    private val kind: KvItemKind<T>,
    private val seal: (JsonObject) -> String,
    private val open: (String) -> JsonElement?,
    /** The local copy of the known members, shown at start before the relay answers. */
    private val cacheFile: File? = null,
    /** What is written is kept here until it is known in the relay, so nothing is lost when the
     *  application stops in the middle. */
    private val pendingFile: File? = null,
    private val now: () -> Long = ::nowMs,
    private val tag: String = "KvItems",
    /** Where the changes are sent from; without it, saving sends them itself before returning. */
    private val background: CoroutineScope? = null,
) {
    private data class Pending<T : Any>(
        val base: T?,
        val baseVersion: Long,
        /** null means the deletion. */
        val wanted: T?,
        /** The deletion that only holds if the member has not budged. */
        val unlessChanged: Boolean = false,
    )

    /** A member and the relay version it was read at. */
    data class Stored<T : Any>(val item: T, val version: Long)

    /**
     * Keyed by the member's id. Version -1 means no relay version is known.
     */
    private val _items = MutableStateFlow<Map<String, Stored<T>>>(emptyMap())
    val items: StateFlow<Map<String, Stored<T>>> = _items

    /** True once the members were read, from the local copy or from the relay. */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded

    /** The changes not yet accepted by the relay, by id. */
    private val pending = mutableMapOf<String, Pending<T>>()

    /**
     * Always set to the size of [pending] after it changes.
     */
    private val _waiting = MutableStateFlow(0)

    /** The number of changes that wait to be known in the relay. */
    val waiting: StateFlow<Int> = _waiting

    /** Guards [pending] and the members against concurrent changes. */
    private val lock = Mutex()

    /** So that two flushes do not run at the same time. */
    private val flushing = Mutex()

    init {
        // Shows the local copy and the waiting changes before the relay answers.
        readCache()
        // Read after the copy, so the waiting changes overlay it.
        readPending()
    }

    /**
     * The key of a member is the prefix followed by its id. [applyChanges] removes the prefix to
     * get the id back.
     */
    fun key(id: String) = kind.prefix + id

    /** Reads all members again; changes still waiting win over what was read. */
    suspend fun load() {
        val rows = listAll()
        val read = rows.mapNotNull { row -> kind.read(open(row.value))?.let { kind.id(it) to Stored(it, row.version) } }.toMap()
        lock.withLock {
            // Waiting changes win over the reading, at the version the relay has.
            val waiting = pending.mapNotNull { (id, waits) ->
                waits.wanted?.let { id to Stored(it, read[id]?.version ?: -1L) }
            }
            // A waiting deletion gives no entry to waiting and its id is filtered out, so the
            // deleted member stays hidden.
            _items.value = read.filterKeys { it !in pending } + waiting
            _loaded.value = true
            writeCache()
        }
        // This also sends the changes restored from the pending file at start.
        flush()
    }

    /** Lists every member under the prefix. When the flat prefix holds more than the relay answers,
     *  the shards are read one by one. */
    private suspend fun listAll(): List<KvRow> {
        val flat = kv.list(kind.prefix)
        // A list of 1000 or more may be cut short by the relay. Only then, and only when the kind
        // has shards, are the shards read.
        if (flat.size < 1000 || kind.shards.isEmpty()) {
            if (flat.size >= 1000) {
                AppLog.w(tag, "more than 1000 under ${kind.prefix}: the rest is not listed")
            }
            return flat
        }
        // Rows found under more than one shard are kept once, by key.
        return kind.shards.flatMap { shard ->
            val rows = kv.list(shard)
            if (rows.size >= 1000) {
                AppLog.w(tag, "more than 1000 under $shard: the rest is not listed")
            }
            rows
        }.distinctBy { row -> row.key }
    }

    /** Takes in rows that another device wrote; an empty value is a deletion. Returns true when any
     *  row concerned this kind. */
    fun applyChanges(changes: List<KvRow>): Boolean {
        var did = false
        for (change in changes) {
            if (change == null || !change.key.startsWith(kind.prefix)) continue
            val id = change.key.removePrefix(kind.prefix)
            if (change.value.isEmpty()) {
                // A deleted member leaves, unless a change of it still waits.
                if (id !in pending) _items.update { it - id }
            } else {
                val came = kind.read(open(change.value))
                if (came != null) {
                    val waits = pending[id]
                    // A member whose deletion still waits stays out.
                    if (waits == null || waits.wanted != null) {
                        // A waiting change is shown over the incoming member, at the incoming
                        // version. Its own base version stays, so its send still meets the
                        // conflict and merges.
                        val shown = waits?.wanted ?: came
                        _items.update { it + (id to Stored(shown, change.version)) }
                    }
                }
            }
            // Any row under the prefix counts, even one that could not be read.
            did = true
        }
        if (did) writeCache()
        return did
    }

    suspend fun save(item: T) = saveAll(listOf(item))

    suspend fun saveAll(items: List<T>) {
        if (items.isEmpty()) return
        lock.withLock { putLocked(items) }
        send()
    }

    /** Changes the members held here: the members [change] returns are saved and sent. Nothing is
     *  sent when it returns none. */
    suspend fun updateAll(change: (Collection<T>) -> List<T>) {
        val uptodate = lock.withLock {
            val items = _items.value.values.map { it.item }
            // [change] runs under the lock, so it sees no concurrent change.
            val item = change(items)
            if (item.isNotEmpty()) putLocked(item)
            // True when there is nothing to send.
            item.isEmpty()
        }
        if (uptodate) return
        send()
    }

    /** Sends the waiting changes from [background] when given, otherwise right here. */
    private suspend fun send() {
        val background = this.background
        // Without a scope, saving returns only after the flush.
        if (background == null) flush()
        else background.launch {
            runCatching { flush() }.onFailure { AppLog.w(tag, "the changes were not sent", it) }
        }
    }

    /**
     * Call with [lock] held.
     */
    private fun putLocked(items: List<T>) {
        val now = now()
        for (item in items) {
            val id = kind.id(item)
            val waits = pending[id]
            // The base is what the change started from: the change still waiting, else the member shown.
            val seen = if (waits != null) waits.base else _items.value[id]?.item
            // The stamp never goes back behind the base's.
            val stamped = kind.stamped(item, maxOf(now, (seen?.let(kind::updatedAt) ?: 0L) + 1))
            // Any earlier waiting change of the member is replaced, so only the latest is sent.
            pending[id] = Pending(
                base = seen,
                baseVersion = waits?.baseVersion ?: (_items.value[id]?.version ?: -1L),
                wanted = stamped,
            )
            // The shown member keeps the relay version already known, -1 when none.
            _items.update { it + (id to Stored(stamped, it[id]?.version ?: -1L)) }
        }
        _waiting.value = pending.size
        writePending()
        writeCache()
    }

    /** Whether a change of any of these members still waits. */
    suspend fun waitingAmong(ids: Collection<String>): Boolean =
        lock.withLock { ids.any { it in pending } }

    suspend fun delete(id: String, unlessChanged: Boolean = false) {
        lock.withLock {
            val waits = pending[id]
            val stored = _items.value[id]
            // An id neither shown nor waiting gives no deletion. The send still runs for whatever
            // else waits.
            if (waits != null || stored != null) {
                pending[id] = Pending(
                    waits?.base ?: stored?.item,
                    waits?.baseVersion ?: stored?.version ?: -1L,
                    null,
                    unlessChanged,
                )
                _items.update { it - id }
                _waiting.value = pending.size
                writePending()
                writeCache()
            }
        }
        send()
    }

    /** Sends the waiting changes in piles of up to 100. A pile the relay refuses is sent again member
     *  by member; members that keep meeting other changes wait for the next flush. No two flushes run
     *  at the same time. */
    suspend fun flush() = flushing.withLock {
        // Members that kept meeting other changes are left out until the next flush.
        val waited = mutableSetOf<String>()
        while (true) {
            // Leaving out the waited members lets the loop end. Each round either drops written
            // changes from pending, adds refused ones to waited, or returns.
            val pile = lock.withLock { pending.entries.filter { it.key !in waited }.take(100).map { it.key to it.value } }
            if (pile.isEmpty()) return@withLock
            val writing = try {
                val mutations = pile.map { (id, p) ->
                    KvMutation(key(id), p.wanted?.let { seal(kind.write(it)) }, p.baseVersion)
                }
                kv.mutate(mutations)
            } catch (e: Exception) {
                // The relay is not reachable: the changes keep waiting.
                AppLog.w(tag, "the relay is not there: ${pile.size} change(s) wait", e)
                return@withLock
            }
            if (writing is KvWrite.Written) {
                lock.withLock {
                    for ((id, p) in pile) {
                        // When the relay names no version, the next one is assumed: -1 becomes 0,
                        // 4 becomes 5.
                        written(id, p, p.wanted, writing.versions[key(id)] ?: (p.baseVersion + 1))
                    }
                    persist()
                }
                continue
            }
            // Another device wrote first: each member of the pile is sent alone.
            for ((id, p) in pile) {
                when (flushOne(id, p)) {
                    false -> waited += id
                    // Ends this flush. The rest of the pile stays in pending.
                    null -> return@withLock // the relay is not there: what waits stands by
                    true -> {}
                }
            }
        }
    }

    /** Sends one change alone, in up to three tries, merging what another device wrote meanwhile.
     *  Returns false when it keeps meeting other changes, null when the relay is not reachable. */
    private suspend fun flushOne(id: String, p: Pending<T>): Boolean? {
        var wanted = p.wanted
        var base = p.baseVersion
        // After three refusals the change stays in pending and the member is left out for the rest
        // of this flush.
        for (attempt in 0 until 3) {
            val writing = try {
                kv.mutate(listOf(KvMutation(key(id), wanted?.let { seal(kind.write(it)) }, base)))
            } catch (e: Exception) {
                AppLog.w(tag, "the relay is not there: the change of $id waits", e)
                return null
            }
            when (writing) {
                is KvWrite.Written -> {
                    lock.withLock {
                        written(id, p, wanted, writing.versions[key(id)] ?: (base + 1))
                        persist()
                    }
                    return true
                }
                is KvWrite.Conflict -> {
                    val current = writing.current.firstOrNull { it.key == key(id) }
                    // The next try goes against the version the relay holds now, or -1 when the
                    // key is absent there.
                    base = current?.version ?: -1L
                    // An empty value there is a deletion, so nothing is merged from it.
                    val seen = current?.value?.takeIf { it.isNotEmpty() }?.let { kind.read(open(it)) }
                    val mine = wanted
                    // A deletion is not merged: it is tried again against the new version. A
                    // member deleted there is sent again unmerged.
                    if (mine != null && seen != null) {
                        // What was written meanwhile is merged into the wanted member.
                        wanted = kind.stamped(
                            kind.merge(p.base, mine, seen),
                            maxOf(now(), kind.updatedAt(seen) + 1),
                        )
                    }
                    // A deletion unless changed gives way to a member that changed since its base.
                    if (wanted == null && p.unlessChanged && seen != null && seen != p.base) {
                        lock.withLock {
                            written(id, p, seen, base)
                            persist()
                        }
                        return true
                    }
                    // The wanted deletion is already done there.
                    if (wanted == null && current != null && current.value.isEmpty()) {
                        lock.withLock {
                            written(id, p, null, base)
                            persist()
                        }
                        return true
                    }
                }
            }
        }
        AppLog.w(tag, "the change of $id keeps meeting another; it waits")
        return false
    }

    /** Records what the relay now holds for [id] after [p] was sent, keeping changes made here
     *  meanwhile. */
    private fun written(id: String, p: Pending<T>, item: T?, version: Long) {
        val waits = pending[id]
        // Identity, not equality: every change made here puts a new Pending in, so only the very
        // object that was sent means nothing changed meanwhile, even when a later save holds equal
        // values.
        if (waits === p) {
            // Nothing changed here meanwhile: what was sent is what is there.
            pending.remove(id)
            if (item != null) _items.update { it + (id to Stored(item, version)) }
            else _items.update { it - id }
            return
        }
        // A deletion unless changed, made meanwhile, gives way to a written member that differs from
        // what was sent.
        if (waits != null && waits.wanted == null && waits.unlessChanged && item != null && item != p.wanted) {
            // The written member is kept as shown, and nothing of this id waits any more.
            pending.remove(id)
            _items.update { it + (id to Stored(item, version)) }
            return
        }
        // The change moved on meanwhile: it is merged with what was written and waits on the new
        // version.
        if (waits != null) {
            var after = waits.wanted
            val picked = p.wanted
            if (after != null && item != null && picked != null) {
                // The member that was sent is the base, the later change here is mine and the
                // written member is theirs. The stamp stays after the written one, e.g. written at
                // 2000 and changed here at 1800 gives 2001.
                after = kind.stamped(kind.merge(picked, after, item), maxOf(kind.updatedAt(after), kind.updatedAt(item) + 1))
            }
            // The next send goes against the version just written, with the written member as its
            // base, so it is not refused again for the same write.
            pending[id] = Pending(item, version, after, waits.unlessChanged)
            if (after != null) _items.update { it + (id to Stored(after, version)) }
        }
    }

    private fun persist() {
        _waiting.value = pending.size
        writePending()
        writeCache()
    }

    /** The local copy of the members, written after every change. */
    private fun writeCache() {
        val file = cacheFile ?: return
        runCatching {
            val rows = _items.value.values.map { stored ->
                JsonObject(mapOf("item" to kind.write(stored.item), "version" to JsonPrimitive(stored.version)))
            }
            file.writeReplacing(JsonArray(rows).toString())
        }.onFailure { AppLog.w(tag, "the copy was not written", it) }
    }

    private fun readCache() {
        // A missing file, or one that cannot be read, leaves the members empty and [loaded] false.
        val file = cacheFile?.takeIf { it.isFile } ?: return
        runCatching {
            val array = HJson.parseToJsonElement(file.readText()) as JsonArray
            _items.value = array.mapNotNull { entry ->
                val obj = entry as? JsonObject ?: return@mapNotNull null
                val item = kind.read(obj["item"]) ?: return@mapNotNull null
                kind.id(item) to Stored(item, (obj["version"] as? JsonPrimitive)?.longOrNull ?: -1L)
            }.toMap()
            _loaded.value = true
        }
    }

    /** The changes not yet accepted, kept for the next start; the file goes when none waits. */
    private fun writePending() {
        val file = pendingFile ?: return
        runCatching {
            // With no file left, a later start restores no change.
            if (pending.isEmpty()) {
                file.delete()
                return@runCatching
            }
            val array = pending.map { (id, p) ->
                JsonObject(buildMap {
                    put("id", JsonPrimitive(id))
                    p.base?.let { put("base", kind.write(it)) }
                    put("baseVersion", JsonPrimitive(p.baseVersion))
                    p.wanted?.let { put("wanted", kind.write(it)) }
                    // Written only when true; reading takes a missing flag as false.
                    if (p.unlessChanged) put("unlessChanged", JsonPrimitive(true))
                })
            }
            file.writeReplacing(JsonArray(array).toString())
        }.onFailure { AppLog.w(tag, "the waiting changes were not written", it) }
    }

    private fun readPending() {
        val file = pendingFile?.takeIf { it.isFile } ?: return
        runCatching {
            val array = HJson.parseToJsonElement(file.readText()) as JsonArray
            for (entry in array) {
                val obj = entry as? JsonObject ?: continue
                val wanted = kind.read(obj["wanted"])
                // Without a stored id, the id comes from the wanted member. A deletion with
                // neither is skipped.
                val id = (obj["id"] as? JsonPrimitive)?.content ?: wanted?.let(kind::id) ?: continue
                pending[id] = Pending(
                    base = kind.read(obj["base"]),
                    baseVersion = (obj["baseVersion"] as? JsonPrimitive)?.longOrNull ?: -1L,
                    wanted = wanted,
                    unlessChanged = (obj["unlessChanged"] as? JsonPrimitive)?.booleanOrNull == true,
                )
                // Waiting changes are shown at once, at the version already known.
                if (wanted != null) _items.update { it + (id to Stored(wanted, it[id]?.version ?: -1L)) }
                else _items.update { it - id }
            }
            _waiting.value = pending.size
        }
    }
}
