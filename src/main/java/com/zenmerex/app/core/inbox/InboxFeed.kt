package com.zenmerex.app.core.inbox

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.net.HttpException
import java.io.UnsupportedEncodingException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The inbox feed. Items are kept locally and synced with the relay as sealed envelopes;
 * local changes wait in [adds], [imports] and [changes] until [flush] sends them.
 */
class InboxFeed(
    json: String? = null,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val remote: Remote? = null,
    /// Seals the item body for the relay. `null` means the item cannot be sent.
    private val seal: (JsonObject) -> String? = { null },
    /// Opens a sealed body. `null` means the envelope did not open.
    private val open: (String) -> JsonElement? = { null },
) {
    enum class Kind { Request, PeerHold, Issue, Done, Reply, Person, Info, Channel }

    @Serializable
    data class Item(
        val id: String,
        val kind: Kind,
        val sessionId: String,
        val title: String,
        val text: String,
        /** ms. */
        val at: Long,
        val from: String? = null,
        val machine: String? = null,
        val silent: Boolean = false,
        val requestId: String? = null,
        val resolved: Boolean = false,
        /** The UI label of the answer; [codeOf] turns it into the wire code. */
        val outcome: String? = null,
        val resolvedAt: Long? = null,
        val target: String? = null,
        val readAt: Long? = null,
        /** Hidden from [unread] until then. */
        val snoozedUntil: Long? = null,
        /** Kept on this device only: never sent to the relay. */
        val local: Boolean = false,
        /** Items with one key show as one group (runs of one automation without a chat). */
        val groupKey: String? = null,
    )

    /** The relay's feed API. A `null` result means the relay is not available. */
    interface Remote {
        @Throws(HttpException::class, UnsupportedEncodingException::class)
        suspend fun page(before: String?, limit: Int): Page?
        @Throws(HttpException::class)
        suspend fun add(items: List<JsonObject>, importOnce: Boolean): Added?
        /** Returns the changed items as the relay now has them. */
        @Throws(HttpException::class)
        suspend fun change(changes: List<JsonObject>): List<JsonObject>?
    }

    data class Page(val items: List<JsonObject>, val nextCursor: String?)

    data class Added(val items: List<JsonObject>, val skipped: Boolean)

    private val _items = MutableStateFlow<List<Item>>(emptyList())
    val items: StateFlow<List<Item>> = _items

    /** `null` until the relay has answered, `false` once it failed. */
    private val _synced = MutableStateFlow<Boolean?>(null)
    val synced: StateFlow<Boolean?> = _synced

    /** Whether the relay has pages older than the loaded ones. */
    private val _hasOlder = MutableStateFlow(false)
    val hasOlder: StateFlow<Boolean> = _hasOlder

    /** Rises on every change of the items or of the pending queues. */
    private val _version = MutableStateFlow(0L)
    val version: StateFlow<Long> = _version

    /** Called when a change waits to be sent. */
    @Volatile var onPending: () -> Unit = {}

    /** Ids whose creation has not been recorded by the relay yet. */
    private val adds = mutableSetOf<String>()
    /** Ids taken over by [importLegacy]; sent once. */
    private val imports = mutableSetOf<String>()
    /** Local changes the relay has not accepted yet. */
    private val changes = mutableMapOf<String, Change>()

    /** How many items are kept in memory; grows with [loadOlder]. */
    private var limit = MAX

    /** Keeps [flush] runs from overlapping. */
    private val sync = Mutex()

    /** Whether [importLegacy] has already run. */
    private var legacyDone = false

    /** The cursor of the next older page. */
    private var older: String? = null
    private var paged = false

    init {
        restore(json)
    }

    private fun parse(json: String?): Saved? {
        if (json.isNullOrBlank()) return null
        // Any parse or decode failure leaves the feed empty with nothing pending.
        val first = runCatching { HJson.parseToJsonElement(json) }.getOrNull() ?: return null
        // An older format stored only the list of items.
        if (first is JsonArray) return runCatching {
            Saved(items = HJson.decodeFromJsonElement(ListSerializer(Item.serializer()), first))
        }.getOrNull()
        return runCatching { HJson.decodeFromJsonElement(Saved.serializer(), first) }.getOrNull()
    }

    private fun restore(json: String?) {
        val saved = parse(json) ?: return
        _items.value = ordered(saved.items)
        adds.addAll(saved.adds)
        imports.addAll(saved.imports)
        changes.putAll(saved.changes)
        legacyDone = saved.legacyDone
    }

    /** Saves the newest [MAX] items together with the pending queues. */
    fun toJson(): String = synchronized(this) {
        // Only [MAX] items are saved even when [loadOlder] has raised [limit]; the queues are
        // saved whole.
        HJson.encodeToString(
            Saved.serializer(),
            Saved(
                items = kept(_items.value, MAX),
                adds = adds.toList(),
                imports = imports.toList(),
                changes = changes.toMap(),
                legacyDone = legacyDone,
            ),
        )
    }

    @Serializable
    private data class Saved(
        val v: Int = FORMAT,
        val items: List<Item> = emptyList(),
        val adds: List<String> = emptyList(),
        val imports: List<String> = emptyList(),
        val changes: Map<String, Change> = emptyMap(),
        val legacyDone: Boolean = false,
    )

    @Serializable
    private data class Change(
        val read: Boolean = false,
        /** The wire code of the outcome. */
        val resolved: String? = null,
        val snoozedUntil: Long? = null,
    )

    /** Newest first. */
    private fun ordered(items: List<Item>): List<Item> = items.sortedByDescending { it.at }

    /** Whether the item still has something to send to the relay. */
    private fun waits(id: String): Boolean = id in adds || id in imports || id in changes

    private fun kept(items: List<Item>, limit: Int): List<Item> = items.take(limit)

    /** Applies [block] to the items, keeps them ordered and within [limit]. */
    private fun update(block: (List<Item>) -> List<Item>) {
        synchronized(this) {
            val current = _items.value
            // Sorting comes before the cut, so the oldest items fall off past [limit], and their
            // pending entries go with them below.
            val next = ordered(block(current)).take(limit)
            val ids = next.mapTo(HashSet()) { it.id }
            // Pending entries of items that are gone are dropped with them.
            val pruned = adds.retainAll(ids) or imports.retainAll(ids) or changes.keys.retainAll(ids)
            // Publishes and bumps [version] only on a real change, so a no-op update does not wake
            // collectors.
            if (next != current || pruned) { _items.value = next; _version.value++ }
        }
    }

    private fun mark(touched: List<Item>, f: (Change) -> Change) {
        // With no relay, or only local items touched, nothing is queued.
        if (remote == null || touched.none { !it.local }) return
        synchronized(this) { touched.filter { !it.local }.forEach { changes[it.id] = f(changes[it.id] ?: Change()) } }
        _version.value++
        onPending()
    }

    /** Adds an item unless one with the same id is already there. */
    fun add(added: Item) {
        // For example, a text of 1000 chars is kept as its first 600.
        val capped = if (added.text.length > TEXT_MAX) added.copy(text = added.text.take(TEXT_MAX)) else added
        var fresh = false
        update {
            // A duplicate id keeps the existing item and queues nothing.
            if (it.any { e -> e.id == capped.id }) it else {
                fresh = true
                it + capped
            }
        }
        // Local and channel items are never sent to the relay.
        if (fresh && remote != null && !capped.local && capped.kind != Kind.Channel) {
            synchronized(this) { adds.add(capped.id) }
            _version.value++
            onPending()
        }
    }

    /**
     * Closes the open items of [sessionId] with [requestId]. An item already closed as
     * [ANSWERED] takes a more precise [outcome].
     */
    fun resolve(sessionId: String, requestId: String, outcome: String = ANSWERED) {
        val touched = ArrayList<Item>()
        update { es ->
            es.map {
                // Three cases: an open item is closed, an item closed as ANSWERED is refined, and
                // anything else is left as it is.
                if (it.sessionId != sessionId || it.requestId != requestId) it
                else if (!it.resolved) it.copy(resolved = true, outcome = outcome, resolvedAt = now()).also(touched::add)
                else if (it.outcome == ANSWERED && outcome != ANSWERED) it.copy(outcome = outcome).also(touched::add)
                else it
            }
        }
        // The item's kind decides the refusal code. `f` only runs when [mark] found a non-local
        // item, so `touched` is never empty here. A plain ANSWERED never overwrites a more precise
        // code already queued.
        mark(touched) { c ->
            if (c.resolved != null && outcome == ANSWERED) c
            else c.copy(resolved = codeOf(outcome, touched.first().kind))
        }
    }

    /** Adds an info item that belongs to no session. */
    fun addSystem(id: String, title: String, text: String, target: String? = SYSTEM_TARGET_T, at: Long = now(), local: Boolean = false) {
        add(Item(id = id, kind = Kind.Info, sessionId = "", title = title, text = text, at = at, target = target, local = local))
    }

    fun markRead(id: String) {
        val read = mutableListOf<Item>()
        update {
            it.map { e ->
                if (e.id != id || e.readAt != null) e else e.copy(readAt = now()).also(read::add)
            }
        }
        mark(read) { it.copy(read = true) }
    }

    /** Marks the session's items read; open items stay unread. */
    fun markSessionRead(sessionId: String) {
        val read = mutableListOf<Item>()
        update {
            it.map { e ->
                if (e.sessionId != sessionId || e.readAt != null || isOpen(e)) e
                else e.copy(readAt = now()).also(read::add)
            }
        }
        mark(read) { it.copy(read = true) }
    }

    /** Hides the item from [unread] for [forMs]. */
    fun snooze(id: String, forMs: Long) {
        // For example, now = 1000 and forMs = 500 hide the item until 1500.
        val until = now() + forMs
        val moved = mutableListOf<Item>()
        update {
            it.map { e ->
                if (e.id != id) e else e.copy(snoozedUntil = until).also(moved::add)
            }
        }
        mark(moved) { it.copy(snoozedUntil = until) }
    }

    fun clear() = update { emptyList() }

    /** An item that waits for an answer. */
    private fun isOpen(item: Item): Boolean = item.requestId != null && !item.resolved

    fun open(): List<Item> = _items.value.filter { isOpen(it) }

    /** Unread items that are neither open, snoozed nor from the channel. */
    fun unread(): List<Item> = _items.value.filter {
        // A null snoozedUntil counts as 0, so it is not snoozed. An item shows again from the
        // exact ms it was snoozed until.
        it.readAt == null && !isOpen(it) && (it.snoozedUntil ?: 0L) <= now() && it.kind != Kind.Channel
    }

    /** Reads the newest page from the relay and then sends what waits. */
    suspend fun load() {
        if (remote == null) return
        val page = try {
            remote.page(null, PAGE)
        } catch (e: Exception) {
            AppLog.w(TAG, "the feed was not read from the relay", e)
            return
        }
        // An exception is only logged and leaves [synced] as it was; a `null` page marks the relay
        // offline.
        if (page == null) { markOffline(); return }
        // Set before [flush], which would otherwise stop at a `false` left by an earlier failure.
        _synced.value = true
        val incoming = page.items.mapNotNull(::read)
        val downloaded = incoming.map { it.id }.toSet()
        // Remote items missing from the page are gone from the relay, unless they are older
        // than the page and more pages follow.
        val oldest = if (page.nextCursor != null) incoming.minOfOrNull { it.at } ?: Long.MIN_VALUE else Long.MIN_VALUE
        update {
            // Local items and items with pending sends are never dropped here.
            it.filter { i ->
                i.local || i.id in downloaded || waits(i.id) || i.at < oldest
            }
        }
        merge(incoming)
        // The cursor is taken from the first page only.
        synchronized(this) {
            if (!paged) {
                paged = true
                older = page.nextCursor
            }
        }
        _hasOlder.value = older != null
        flush()
    }

    /** Reads the next older page and raises [limit] so that it is kept. */
    suspend fun loadOlder() {
        val client = remote ?: return
        val before = older ?: return
        val page = try {
            client.page(before, PAGE)
        } catch (e: Exception) {
            AppLog.w(TAG, "older items were not read", e)
            return
        }
        if (page == null) { markOffline(); return }
        synchronized(this) {
            // Raising the cap keeps the older page from being cut by [update]. For example, 300
            // kept items and a page of 100 give a limit of 400.
            limit = maxOf(limit, _items.value.size + page.items.size)
        }
        merge(page.items.mapNotNull(::read))
        older = page.nextCursor
        _hasOlder.value = older != null
    }

    /** Applies items and removals pushed by the relay. */
    fun applyRemote(items: List<JsonObject>, removed: List<String>) {
        merge(items.mapNotNull(::read))
        if (removed.isNotEmpty()) {
            val dropped = removed.toSet()
            // The queues are cleared first, so adds and changes are not sent for items the relay
            // has removed.
            synchronized(this) { adds.removeAll(dropped); changes.keys.removeAll(dropped) }
            update { it.filter { e -> e.id !in dropped } }
        }
    }

    /** Takes over the items of [sessionIds] from the old store, once. */
    fun importLegacy(json: String?, sessionIds: Set<String>) {
        if (remote == null) return
        val ours = synchronized(this) {
            // The flag is set under the lock before parsing, so a second call, or a call with a
            // null or broken [json], never imports again.
            if (legacyDone) return
            legacyDone = true
            parse(json)?.items.orEmpty().filter {
                // Items already present by id are not taken over.
                it.sessionId in sessionIds && !it.local && _items.value.none { e -> e.id == it.id }
            }.also { imports += it.map(Item::id) }
        }
        // If the list is at [limit], imported items past it are cut and leave [imports] as well.
        update { it + ours }
        _version.value++
        onPending()
    }

    /**
     * Sends what waits in the order [imports], [adds], [changes], so that changes never
     * reach the relay before their items.
     */
    suspend fun flush() {
        val client = remote ?: return
        // `false` stops sending until [load] reaches the relay again; `null` still lets a flush
        // try.
        if (_synced.value == false) return
        // Nothing is sent before [importLegacy] has run, so imports always go out ahead of adds.
        if (!synchronized(this) { legacyDone }) return
        sync.withLock {
        try {
            val fresh = synchronized(this) { imports.toList() }
            if (fresh.isNotEmpty()) {
                val post = fresh.mapNotNull(::item).mapNotNull(::wire)
                var dropped = false
                val added = try {
                    client.add(post, importOnce = true)
                } catch (e: HttpException) {
                    dropped = refused(fresh, e)
                    null
                }
                // A 400 counts as done and clears the queue. A `null` result means the relay is
                // away: the queue is kept and the flush stops.
                if (!dropped && added == null) { markOffline(); return }
                synchronized(this) { imports.removeAll(fresh.toSet()) }
                _version.value++
                if (added != null && added.skipped) {
                    // The relay had them already: the copies that have nothing left to send go.
                    val arrived = fresh.toSet()
                    // Local copies of already imported items go, unless a change for them still
                    // waits.
                    update { it.filter { e -> e.id !in arrived || waits(e.id) } }
                } else if (added != null) merge(added.items.mapNotNull(::read))
            }

            while (true) {
                // At most BATCH ids per request. Each round removes the ids it took, even those
                // that could not be sealed or were gone, so the loop ends.
                val sets = synchronized(this) { adds.take(BATCH) }
                if (sets.isEmpty()) break
                val post = sets.mapNotNull(::item).mapNotNull(::wire)
                if (post.isNotEmpty()) {
                    var dropped = false
                    val added = try {
                        client.add(post, importOnce = false)
                    } catch (e: HttpException) {
                        dropped = refused(sets, e)
                        null
                    }
                    if (!dropped) {
                        if (added == null) { markOffline(); return }
                        merge(added.items.mapNotNull(::read))
                    }
                }
                synchronized(this) { adds.removeAll(sets.toSet()) }
                _version.value++
            }

            while (true) {
                val batch = synchronized(this) { changes.entries.take(BATCH).map { it.key to it.value } }
                if (batch.isEmpty()) break
                var dropped = false
                val fixed = try {
                    client.change(batch.map { (id, c) -> changeWire(id, c) })
                } catch (e: HttpException) {
                    dropped = refused(batch.map { it.first }, e)
                    null
                }
                if (!dropped && fixed == null) { markOffline(); return }
                // A change made again during the request stays queued.
                synchronized(this) { for ((id, c) in batch) if (changes[id] == c) changes -= id }
                _version.value++
                if (fixed != null) merge(fixed.mapNotNull(::read))
            }
            _synced.value = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Network and non-400 errors land here. The queues keep what was not yet removed, and
            // [synced] is left as it was.
            AppLog.w(TAG, "the relay is not there: the feed's changes wait", e)
        }
        }
    }

    private fun markOffline() {
        _synced.value = false
    }

    /** A 400 means the relay will never take these changes: they are dropped. Anything else is rethrown. */
    private fun refused(ids: List<String>, e: HttpException): Boolean {
        // Only a 400 is taken as final; any other code reaches the outer catch and the changes
        // wait.
        if (e.code != 400) throw e
        AppLog.w(TAG, "the relay refused ${ids.size} of the feed's changes (${ids.take(3)}); they are dropped", e)
        return true
    }

    private fun item(id: String): Item? = _items.value.firstOrNull { it.id == id }

    /** Puts incoming items over the local ones, with the pending changes applied. */
    private fun merge(got: List<Item>) {
        if (got.isEmpty()) return
        update {
            val byId = LinkedHashMap<String, Item>()
            it.forEach { e -> byId[e.id] = e }
            // The incoming copy wins by id but keeps the local group key; [update] restores the
            // order afterwards.
            got.forEach { e -> byId[e.id] = withPending(e.copy(groupKey = e.groupKey ?: byId[e.id]?.groupKey)) }
            byId.values.toList()
        }
    }

    /** Applies the change that has not reached the relay yet to an incoming item. */
    private fun withPending(e: Item): Item {
        var r = e
        val c = synchronized(this) { changes[e.id] } ?: return e
        // A local read, resolve or snooze not yet accepted survives an incoming copy that lacks
        // it.
        if (c.read && r.readAt == null) r = r.copy(readAt = now())
        c.resolved?.let { out ->
            val label = outcomeOf(out)
            if (!r.resolved) r = r.copy(resolved = true, outcome = label, resolvedAt = now())
            else if (r.outcome == ANSWERED && label != ANSWERED) r = r.copy(outcome = label)
        }
        c.snoozedUntil?.let { r = r.copy(snoozedUntil = it) }
        return r
    }

    /** The relay form of an item: the body sealed, the state in the clear. `null` if it cannot be sealed. */
    private fun wire(item: Item): JsonObject? {
        val inner = JsonObject(buildMap {
            put("v", JsonPrimitive(1))
            put("kind", JsonPrimitive(item.kind.name))
            put("sessionId", JsonPrimitive(item.sessionId))
            put("title", JsonPrimitive(item.title))
            put("text", JsonPrimitive(item.text))
            item.from?.let { put("from", JsonPrimitive(it)) }
            item.machine?.let { put("machine", JsonPrimitive(it)) }
            if (item.silent) put("silent", JsonPrimitive(true))
            item.requestId?.let { put("requestId", JsonPrimitive(it)) }
            item.target?.let { put("target", JsonPrimitive(it)) }
        })
        // An item that cannot be sealed gets no wire form and is left out of the request.
        val envelope = seal.invoke(inner) ?: return null
        val wired = JsonObject(buildMap<String, JsonElement> {
            put("key", JsonPrimitive(item.id))
            put("body", JsonObject(mapOf("t" to JsonPrimitive("encrypted"), "c" to JsonPrimitive(envelope))))
            put("at", JsonPrimitive(item.at))
            item.readAt?.let { put("readAt", JsonPrimitive(it)) }
            if (item.resolved) put(
                "resolved",
                JsonObject(buildMap {
                    put("outcome", JsonPrimitive(codeOf(item.outcome, item.kind)))
                    item.resolvedAt?.let { put("at", JsonPrimitive(it)) }
                }),
            )
            item.snoozedUntil?.let { put("snoozedUntil", JsonPrimitive(it)) }
        })
        return wired
    }

    private fun changeWire(id: String, c: Change): JsonObject = JsonObject(buildMap<String, JsonElement> {
        put("key", JsonPrimitive(id))
        if (c.read) put("read", JsonPrimitive(true))
        c.resolved?.let { put("resolved", JsonObject(mapOf("outcome" to JsonPrimitive(it)))) }
        c.snoozedUntil?.let { put("snoozedUntil", JsonPrimitive(it)) }
    })

    // Without key, at or body the entry is skipped.
    private fun read(o: JsonObject): Item? {
        val id = getStr(o["key"]) ?: return null
        val at = getLong(o["at"]) ?: return null
        val body = getObj(o["body"]) ?: return null
        val fms = getLong(o["resolvedAt"])
        val rms = getLong(o["readAt"])
        val item: Item = when (getStr(body["t"])) {
            "encrypted" -> {
                val envelope = getStr(body["c"])
                val d = envelope?.let { open.invoke(it) }?.let { getObj(it) }
                if (envelope == null || d == null) {
                    AppLog.w(TAG, "an item of the feed could not be opened: $id")
                    return null
                }
                Item(
                    id = id,
                    kind = Kind.entries.find { it.name == getStr(d["kind"]) } ?: Kind.Info,
                    sessionId = getStr(d["sessionId"]) ?: "",
                    title = getStr(d["title"]) ?: "",
                    text = getStr(d["text"]) ?: "",
                    at = at,
                    from = getStr(d["from"]),
                    machine = getStr(d["machine"]),
                    silent = getBool(d["silent"]) == true,
                    requestId = getStr(d["requestId"]),
                    target = getStr(d["target"]),
                )
            }
            // An unsealed push of the app's own channel.
            "plain" -> {
                val v = getObj(body["v"]) ?: return null
                // Plain bodies from any other source are ignored.
                if (getStr(v["source"]) != "zenmerex") return null
                Item(
                    id = id,
                    kind = Kind.Channel,
                    sessionId = "",
                    title = getStr(v["title"]) ?: "",
                    text = getStr(v["text"]) ?: "",
                    at = at,
                    from = "ZenmeRex",
                    target = getStr(v["link"]),
                )
            }
            else -> return null
        }
        // The relay's state replaces the sealed part. An item counts as resolved only when
        // resolvedAt is present, and absent fields clear local values.
        return item.copy(
            resolved = fms != null,
            outcome = getStr(o["outcome"])?.let(::outcomeOf),
            resolvedAt = fms,
            readAt = rms,
            snoozedUntil = getLong(o["snoozedUntil"]),
        )
    }

    companion object {
        /** Longer texts are cut. */
        const val TEXT_MAX = 600

        /** Items sent to the relay per request. */
        private const val BATCH = 200

        const val PAGE = 100
        const val MAX = 300

        private const val FORMAT = 2
        private const val SYSTEM_TARGET_T = "settings"

        private const val TAG = "InboxFeed"

        /** The outcome of an item closed without a more precise answer. */
        const val ANSWERED = "Отвечено"

        /** The wire code of a UI outcome; a refusal is coded by [kind]. */
        private fun codeOf(outcome: String?, kind: Kind): String = when (outcome) {
            // A missing outcome and any label not listed are sent as "answered".
            null,
            ANSWERED -> "answered"
            "Разрешено" -> "allowed"
            "Принято" -> "accepted"
            "Отклонено" ->
                when (kind) {
                    // The same UI refusal is sent as "rejected" for PeerHold and "denied" for
                    // other kinds.
                    Kind.PeerHold -> "rejected"
                    else -> "denied"
                }
            else -> "answered"
        }

        /** The UI outcome of a wire code; unknown codes read as answered. */
        private fun outcomeOf(code: String): String = when (code) {
            "answered" -> ANSWERED
            "allowed" -> "Разрешено"
            "accepted" -> "Принято"
            "denied",
            "rejected",
 -> "Отклонено"
            else -> "Отвечено"
        }
    }
}
