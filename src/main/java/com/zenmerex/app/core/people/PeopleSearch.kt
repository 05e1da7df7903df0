/*
 * Keeps a searchable index of chat messages that is fed two ways: offer queues live messages for a
 * single background worker, and deepen pages each chat's history backwards and records the paged
 * seq ranges as covers. Both paths meet in take, which turns rows into documents. Take puts them
 * in the in-memory MessageIndex, or into the early map (persisted as a journal) until ensureLoaded
 * has merged the saved state. Changes mark per-chat blocks dirty, and scheduleSave batches them
 * into block and cover writes after a delay. Whenever both locks are needed, storeLock is taken
 * before lock.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.search.MessageIndex
import com.zenmerex.app.core.search.SearchWords
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Full-text index over chat messages.
 *
 * It is fed by incoming messages ([offer]) and by paging chat history backwards ([deepen]),
 * and is persisted through [Store] as per-chat blocks of messages plus a cover file that
 * records which seq ranges have already been paged.
 */
class PeopleSearch(
    private val scope: CoroutineScope,
    private val store: Store?,
    private val source: Source,
) {

    /** Key-value persistence for the index. */
    interface Store {
        fun write(key: String, value: JsonElement)
        /**
         * Every caller here wraps reads in runCatching, so a throwing read counts as a missing
         * value.
         */
        fun read(key: String): JsonElement?
        fun delete(key: String)
        fun keys(): List<String>
    }

    /** Access to chats and their history. */
    interface Source {
        fun chats(): List<SessionInfo>

        /** Chats the search covers; all chats unless overridden. */
        fun shown(): List<SessionInfo> = chats()

        /** Whether [chats] is complete, so that a chat missing from it can be forgotten. */
        fun chatsKnown(): Boolean
        fun session(id: String): SessionInfo?

        /** A page of messages before [beforeSeq]. */
        suspend fun page(chat: String, beforeSeq: Long, limit: Int): Page

        /** Per chat, the seq up to which messages are excluded from the index. */
        fun floors(): Map<String, Long>
        fun myId(): String?

        /** Whether a message of this chat may be indexed. */
        fun trusted(s: SessionInfo): (RawMessage) -> Boolean

        /**
         * Used only to hide hits in search; such documents stay in the index.
         */
        fun gone(chat: String, id: String, localId: String?): Boolean

        /**
         * Used where documents are actually removed: drop, pruneDeleted and the load in
         * ensureLoaded.
         */
        fun confirmedGone(chat: String, id: String, localId: String?): Boolean
    }

    /**
     * hasMore false lets pageInto extend the chat's cover down to seq zero.
     */
    class Page(val rows: List<RawMessage>, val hasMore: Boolean)

    /**
     * more comes from the index search and is passed through unchanged.
     */
    class Result(val hits: List<Hit>, val more: Boolean)

    /** A found message with the snippet to show for it. */
    data class Hit(
        val chat: String,
        val id: String,
        val localId: String?,
        val seq: Long,
        val at: Long,
        val fromId: String?,
        val fromName: String?,
        val mine: Boolean,
        val snippet: SearchWords.Snippet,
    )

    /** A request to jump to a message, set by [open] and cleared by [taken]. */
    data class Jump(val chat: String, val id: String, val localId: String?, val seq: Long)

    /** State of a running [deepen]. */
    data class Progress(
        val running: Boolean = false,
        val chats: Int = 0,
        val done: Int = 0,
        val failed: String? = null,
    )

    /** Bumped whenever the index content changes. */
    private val _version = MutableStateFlow(0L)
    val version: StateFlow<Long> = _version

    private val _progress = MutableStateFlow(Progress())
    val progress: StateFlow<Progress> = _progress

    val jump = MutableStateFlow<Jump?>(null)

    fun open(hit: Hit) {
        jump.value = Jump(hit.chat, hit.id, hit.localId, hit.seq)
    }

    /** Clears [j] unless a newer jump has replaced it. */
    fun taken(j: Jump) {
        // compareAndSet compares by data class equality, so an equal Jump set again by open is
        // cleared too, while a different one survives.
        jump.compareAndSet(j, null)
    }

    /**
     * Counts documents in the in-memory index only; entries still in early or pending are not
     * included.
     */
    val size: Int get() = synchronized(lock) { index.size }

    /** Incoming messages waiting to be indexed; the oldest are dropped beyond [MAX_PENDING]. */
    private val pending = ArrayDeque<Pair<String, RawMessage>>()
    /**
     * True while a work coroutine owns the queue; guarded by lock so at most one worker runs at a
     * time.
     */
    private var working = false

    fun offer(chat: String, row: RawMessage) {
        // Rows without a body are never queued, so this path neither indexes nor removes anything
        // for them.
        if (row.body == null) return
        synchronized(lock) {
            // A chat forgotten up to this seq rejects the row before it enters the queue.
            if (isForgotten(chat, row.seq)) return
            // At capacity the oldest queued row is dropped; with 4000 queued, the 4001st offer
            // evicts the first.
            if (pending.size >= MAX_PENDING) pending.removeFirst()
            pending.addLast(chat to row)
            // A running worker picks the row up in its next drain, so only the first offer after
            // idle launches one.
            if (working) return
            working = true
        }
        scope.launch(Dispatchers.Default) { work() }
    }

    /** Starts loading the saved index in the background, once. */
    fun prepare() {
        synchronized(lock) {
            // loading is cleared when ensureLoaded finishes; deepen and search call ensureLoaded
            // directly as well, so they do not depend on this launch.
            if (loaded || loading) return
            loading = true
        }
        scope.launch(Dispatchers.Default) {
            // A failure is swallowed here; the next ensureLoaded call tries again because loaded
            // is still false.
            runCatching { ensureLoaded() }
        }
    }

    private suspend fun work() {
        try {
            while (true) {
                // The whole queue is swapped out under lock, so offers made during take land in
                // the next round.
                val rows = synchronized(lock) {
                    if (pending.isEmpty()) {
                        // working is cleared in the same lock that finds the queue empty, so an
                        // offer racing with this exit either lands before the check or launches a
                        // new worker.
                        working = false
                        return
                    }
                    ArrayList(pending).also { pending.clear() }
                }
                val byChat = LinkedHashMap<String, MutableList<RawMessage>>()
                // Rows are grouped per chat in first-seen order, because take resolves session,
                // floor and trust once per chat.
                rows.forEach { byChat.getOrPut(it.first) { ArrayList() } += it.second }
                // Saving and the version bump happen only when take reports a change.
                if (take(byChat)) {
                    bump()
                    scheduleSave()
                }
            }
        } catch (t: Throwable) {
            // The flag is reset before rethrowing so a later offer can start a fresh worker; rows
            // still queued wait for that offer.
            synchronized(lock) { working = false }
            if (t is CancellationException) throw t
            AppLog.w(TAG, "indexing failed", t)
        }
    }

    /**
     * Indexes [byChat] for shown chats above their floor. A message that is not trusted is
     * recorded without a document, which removes any earlier one. Before the saved index is
     * loaded, the messages go to [early] instead.
     */
    private fun take(byChat: Map<String, List<RawMessage>>): Boolean {
        // Pulls the saved journal into early first, so that writing early back as the journal does
        // not overwrite the older entries.
        readJournalOnce()
        val delivered = source.myId()
        val shown = source.shown().associateBy { it.id }
        val floors = source.floors()
        var changed = false
        for ((chat, rows) in byChat) {
            // Chats not in shown are skipped entirely, neither indexed nor removed.
            val info = shown[chat] ?: continue
            val floor = floors[chat] ?: 0L
            val trusted = source.trusted(info)
            // The floor filter runs before conversion: with floor 100, seq 100 is dropped and seq
            // 101 is kept.
            val deliveredRows = rows.filter { it.seq > floor }
                .mapNotNull { msg ->
                    val lifted = People.messages(listOf(msg), delivered).firstOrNull()
                        ?: return@mapNotNull null
                    // docOf returns null for a message without searchable text, so such a message
                    // also turns into a removal rather than a put.
                    val doc = docOf(chat, lifted)
                    lifted to if (trusted(msg)) doc else null
                }
            if (deliveredRows.isEmpty()) continue
            synchronized(lock) {
                // Forgotten is checked again under lock because forget may have run since the rows
                // were queued.
                val fresh = deliveredRows.filter { (msg, _) -> !isForgotten(chat, msg.seq) }
                if (fresh.isEmpty()) return@synchronized
                // Before load the index stays untouched, so ensureLoaded can merge saved and early
                // entries in order.
                if (!loaded) {
                    fresh.forEach { (msg, doc) ->
                        val k = chat + "\u0000" + msg.id
                        // Removing before putting moves the key to the end of the LinkedHashMap,
                        // so the newest entries sit last and eviction from the front drops the
                        // oldest.
                        early.remove(k)
                        early[k] = msg.seq to doc
                    }
                    // Capped at EARLY_MAX: the 20001st distinct message evicts the oldest one.
                    while (early.size > EARLY_MAX) early.remove(early.keys.first())
                    journalDirty = true
                    changed = true
                    return@synchronized
                }
                // An entry in covers, even empty, is what lets save write this chat's blocks and
                // cover.
                covers.getOrPut(chat) { ArrayList() }
                fresh.forEach { (msg, doc) ->
                    val old = index.get(chat, msg.id)
                    // put or remove returns whether the index changed; only then are blocks marked
                    // and a change reported.
                    val range = if (doc != null) index.put(doc) else index.remove(chat, msg.id)
                    if (range) {
                        // The old seq is marked too because the message may now fall in another
                        // block; with BLOCK 2048, seqs 2047 and 2048 sit in blocks 0 and 1.
                        if (old != null) markDirty(chat, old.seq)
                        markDirty(chat, msg.seq)
                        changed = true
                    }
                }
            }
        }
        return changed
    }

    /**
     * A search document for a message, or null if it has no text: the caption, or else the
     * names of attached files that are not images, voice or video.
     */
    private fun docOf(chat: String, m: People.Message): MessageIndex.Doc? {
        // Example: a blank caption with files report.pdf and photo.jpg, where only the photo is an
        // image, gives the text report.pdf; several non-media files are joined with a comma.
        val text = m.caption.ifBlank {
            m.files.filter { !it.isImage && !it.isVoice && !it.isVideo }.joinToString(", ") { it.name }
        }.trim()
        if (text.isEmpty()) return null
        return MessageIndex.Doc(chat, m.id, m.localId, m.seq, m.at, m.fromId, m.fromName, text)
    }

    /** Per chat, the blocks of [BLOCK] seqs that need to be written again. */
    private val dirty = HashMap<String, MutableSet<Long>>()

    private fun markDirty(chat: String, seq: Long) {
        // The block is seq divided by BLOCK, so seq 5000 marks block 2, saved under the key
        // chat.b2.
        dirty.getOrPut(chat) { HashSet() }.add(seq / BLOCK)
    }

    /** Per chat, the seq up to which messages are never indexed again. */
    private val forgotten = HashMap<String, Long>()

    private fun isForgotten(chat: String, seq: Long): Boolean {
        val floor = forgotten[chat] ?: return false
        // The bound is inclusive: with forgotten at 500, seq 500 stays out and 501 is accepted.
        return seq <= floor
    }

    /**
     * Messages taken before the saved index is loaded, keyed by chat and id, with their seq
     * and document. They are saved as the journal until [ensureLoaded] merges them.
     */
    private val early = LinkedHashMap<String, Pair<Long, MessageIndex.Doc?>>()
    /**
     * Set whenever early changes and cleared when saveJournal takes a snapshot; a failed write
     * sets it again.
     */
    private var journalDirty = false

    /** Whether the journal has already been pulled into [early]. */
    private var journalRead = false

    /**
     * Serializes store access and is always taken before lock, never inside it.
     */
    private val storeLock = Any()

    /**
     * True while a save is scheduled; changes made during the delay ride on that one save.
     */
    private var saving = false

    /** Saves after [SAVE_DELAY_MS], collecting the changes made meanwhile. */
    private fun scheduleSave() {
        synchronized(lock) {
            // Without a store nothing is ever scheduled, so the index lives only in memory.
            if (saving || store == null) return
            saving = true
        }
        scope.launch(Dispatchers.Default) {
            delay(SAVE_DELAY_MS)
            // Clearing the flag before save lets changes made during the save schedule another
            // round.
            synchronized(lock) { saving = false }
            save()
        }
    }

    private val lock = Any()
    private val index = MessageIndex()

    /** Per chat, the seq ranges already paged, highest first. */
    private val covers = HashMap<String, MutableList<LongRange>>()

    /**
     * Volatile so the unlocked check in ensureLoaded sees the value set under lock.
     */
    @Volatile
    private var loaded = false

    /**
     * Set by prepare and cleared at the end of ensureLoaded, so prepare launches one load at a
     * time.
     */
    private var loading = false

    /** Whether a journal file may exist in the store. */
    private var journalKept = false

    /**
     * Before the index is loaded, pulls the saved journal into [early] once, so that saving
     * [early] does not lose the older entries. Entries already in [early] stay newest.
     */
    private fun readJournalOnce() {
        val st = store ?: return
        // The cheap check avoids reading the store when the journal was already merged or the
        // index loaded.
        if (synchronized(lock) { loaded || journalRead }) return
        synchronized(storeLock) {
            // The journal is read under storeLock but outside lock; the flags are checked again
            // afterwards in case ensureLoaded or another caller won meanwhile.
            val tail = readJournal(st)
            val floors = source.floors()
            synchronized(lock) {
                if (loaded || journalRead) return
                journalRead = true
                // An absent or unreadable journal still counts as read, so it is not retried here.
                if (tail == null) return
                journalKept = true
                // Entries taken so far are set aside, the journal goes in first, and they are
                // reapplied on top so they stay newest.
                val newer = LinkedHashMap(early)
                early.clear()
                for ((doc, ids) in tail) {
                    val (chat, id) = ids
                    if (doc != null) {
                        // Only entries with a document are filtered by forgotten and floor; a null
                        // entry, which records a removal, is always kept.
                        if (isForgotten(chat, doc.seq)) continue
                        if (doc.seq <= (floors[chat] ?: 0L)) continue
                    }
                    // A removal has no seq and is stored with seq zero.
                    early[chat + "\u0000" + id] = (doc?.seq ?: 0L) to doc
                }
                for ((key, value) in newer) {
                    early.remove(key)
                    early[key] = value
                }
                while (early.size > EARLY_MAX) early.remove(early.keys.first())
                journalDirty = true
            }
        }
    }

    /** Writes the journal while the index is not loaded, otherwise the dirty blocks and covers. */
    private fun save() {
        val st = store ?: return
        // While not loaded only the journal is written; block files are left alone until
        // ensureLoaded has merged everything.
        if (saveJournal(st)) return
        val blocks: Map<String, Set<Long>>
        synchronized(lock) {
            // dirty is copied and cleared at once, so marks added during the writes are kept for
            // the next save.
            blocks = HashMap(dirty)
            dirty.clear()
        }
        var failed = false
        for ((chat, touched) in blocks) {
            synchronized(storeLock) {
                val snap = synchronized(lock) {
                    // A chat missing from covers has been forgotten since it was marked, so its
                    // blocks are not written back.
                    if (!covers.containsKey(chat)) return@synchronized null
                    val byBlock = LinkedHashMap<Long, MutableList<MessageIndex.Doc>>()
                    // All documents of the chat are grouped by block; only the touched blocks are
                    // written below.
                    index.docsOf(chat).forEach { byBlock.getOrPut(it.seq / BLOCK) { ArrayList() } += it }
                    byBlock to covers[chat].orEmpty().toList()
                } ?: return@synchronized
                val (byBlock, cover) = snap
                runCatching {
                    for (block in touched) {
                        val docs = byBlock[block]
                        val key = "$chat$BLOCK_MARK$block"
                        // A block with no documents left is deleted rather than written empty.
                        if (docs.isNullOrEmpty()) st.delete(key) else {
                            // Documents are written in seq order as positional arrays built by
                            // docJson.
                            st.write(key, jsonOf("v" to 1, "m" to JsonArray(docs.sortedBy { it.seq }.map { docJson(it) })))
                        }
                    }
                    // The cover is written after its blocks; on load, blocks of a chat without a
                    // cover file are deleted.
                    st.write("$chat$COVER", jsonOf(
                        "v" to 1,
                        "cover" to JsonArray(cover.map { JsonArray(listOf(JsonPrimitive(it.first), JsonPrimitive(it.last))) }),
                    ))
                }.onFailure {
                    AppLog.w(TAG, "index write failed", it)
                    synchronized(lock) {
                        // On failure the touched blocks are marked again, so a later save writes
                        // them again.
                        dirty.getOrPut(chat) { HashSet() }.addAll(touched)
                        failed = true
                    }
                }
            }
        }
        // Once everything is written, the journal is no longer needed.
        synchronized(storeLock) {
            val dropJournal = synchronized(lock) {
                (journalKept && !failed && dirty.isEmpty()).also { if (it) journalKept = false }
            }
            // The journal is deleted only when it may exist, no chat failed in this round and no
            // new marks were added meanwhile.
            if (dropJournal) runCatching { st.delete(JOURNAL) }
        }
    }

    /** Writes [early] as the journal if the index is not loaded yet; returns whether it was not loaded. */
    private fun saveJournal(st: Store): Boolean = synchronized(storeLock) {
        // Once loaded the journal is never written again, and the caller goes on to block writes.
        val isLoaded = synchronized(lock) { loaded }
        if (isLoaded) return@synchronized false
        val snap = synchronized(lock) {
            // Nothing changed since the last journal write; the result still reports that the
            // index is not loaded.
            if (!journalDirty) return@synchronized null
            journalDirty = false
            // Set before writing, so a later save knows a journal file may be on disk.
            journalKept = true
            early.map { (k, v) ->
                Triple(k.substringBefore('\u0000'), k.substringAfter('\u0000'), v.second)
            }
        } ?: return@synchronized true
        runCatching {
            // An empty early deletes the journal instead of writing an empty one.
            if (snap.isEmpty()) st.delete(JOURNAL)
            else st.write(JOURNAL, jsonOf("v" to 1, "m" to JsonArray(snap.map { (chat, id, doc) ->
                JsonArray(listOf(JsonPrimitive(chat), JsonPrimitive(id),
                    if (doc != null) docJson(doc) else JsonNull))
            })))
        }.onFailure {
            AppLog.w(TAG, "journal write failed", it)
            synchronized(lock) { journalDirty = true }
        }
        true
    }

    // ///// Forgetting and maintenance

    /** Removes the chat from the index and the store and keeps its messages up to [upTo] out. */
    fun forget(chat: String, upTo: Long = source.session(chat)?.seq ?: Long.MAX_VALUE) {
        // The floor is raised before the journal is read, so readJournalOnce already skips this
        // chat's saved documents up to upTo; maxOf keeps the floor from ever going down.
        synchronized(lock) { forgotten[chat] = maxOf(forgotten[chat] ?: 0L, upTo) }
        readJournalOnce()
        val (removedFromIndex, removedFromJournal) = synchronized(lock) {
            forgotten[chat] = maxOf(forgotten[chat] ?: 0L, upTo)
            // Queued rows of the chat are discarded with the rest of its state.
            pending.removeAll { it.first == chat }
            dirty.remove(chat)
            covers.remove(chat)
            // Keys in early are chat, a NUL character and id, so this prefix matches exactly this
            // chat.
            val pulled = early.keys.removeAll { it.startsWith("$chat\u0000") }
            if (pulled) journalDirty = true
            (index.removeGroup(chat) > 0) to (pulled || journalKept)
        }
        val st = store
        if (st != null) synchronized(storeLock) { runCatching {
            // Deletes the cover and every block file of the chat; a failure is ignored.
            st.keys().filter { it == "$chat$COVER" || it.startsWith("$chat$BLOCK_MARK") }
                .sorted()
                .forEach { st.delete(it) }
        } }
        // The journal needs rewriting, or deleting by save, when it held or may hold entries of
        // this chat.
        if (removedFromJournal) {
            // Only before load; after load, save deletes the journal while journalKept is still
            // set.
            synchronized(lock) { if (!loaded) journalDirty = true }
            scheduleSave()
        }
        if (removedFromIndex) bump()
    }

    /** Drops the chat's messages matching [hit] that the source confirms are gone. */
    fun drop(chat: String, hit: (id: String, localId: String?) -> Boolean) {
        // The journal is merged first so that matching entries saved there are removed too.
        readJournalOnce()
        val changed = synchronized(lock) {
            // Only journal entries with a document can match; removal markers stay.
            val pulled = early.entries.removeAll { (key, pair) ->
                val doc = pair.second
                key.startsWith("$chat\u0000") && doc != null &&
                    hit(doc.key, doc.alias) &&
                    source.confirmedGone(chat, doc.key, doc.alias)
            }
            if (pulled) journalDirty = true
            // Both checks must hold: the caller's match and the source's confirmation.
            val removed = dropWhere(chat) { doc ->
                hit(doc.key, doc.alias) && source.confirmedGone(chat, doc.key, doc.alias)
            }
            pulled || removed
        }
        if (changed) { bump(); scheduleSave() }
    }

    private fun dropWhere(chat: String, which: (MessageIndex.Doc) -> Boolean): Boolean {
        // Victims are listed first and removed afterwards; each marks its block dirty so save
        // rewrites the block without them.
        val victims = index.docsOf(chat).filter(which)
        victims.forEach {
            index.remove(chat, it.key)
            markDirty(chat, it.seq)
        }
        return victims.isNotEmpty()
    }

    /** Removes indexed messages at or below their chat's floor or confirmed gone. */
    private fun pruneDeleted() {
        // Floors are read outside lock; a chat without a floor uses zero, so only messages
        // confirmed gone are removed from it.
        val floors = source.floors()
        val changed = synchronized(lock) {
            index.groups().map { chat ->
                val floor = floors[chat] ?: 0L
                dropWhere(chat) { doc ->
                    doc.seq <= floor || source.confirmedGone(chat, doc.key, doc.alias)
                }
            }.any { it }
        }
        if (changed) { bump(); scheduleSave() }
    }

    // ///// Paging history backwards

    private val deepenLock = Mutex()

    /**
     * Pages the history of the chats (or only [only]) backwards until every chat is covered
     * down to its floor, [PARALLEL] chats at a time. A chat whose paging fails is left out
     * for the rest of the run.
     */
    suspend fun deepen(only: String? = null) {
        // The mutex lets one deepen run at a time; a second call waits and then finds the already
        // covered chats done.
        deepenLock.withLock {
            withContext(Dispatchers.Default) {
                prepare()
                ensureLoaded()
                // Runs after loading, so covers and index hold the saved chats that purgeGone may
                // forget.
                purgeGone()
                pruneDeleted()
                val failed = HashMap<String, String>()
                try {
                    while (true) {
                        val chats = within(only)
                        val floors = source.floors()
                        val todo = chats.mapNotNull { s -> nextBefore(s, floors[s.id] ?: 0L)?.let { s to it } }
                        val (left, lastFailed) = synchronized(failed) {
                            todo.filter { !failed.containsKey(it.first.id) } to failed.values.lastOrNull()
                        }
                        _progress.value = Progress(left.isNotEmpty(), chats.size, chats.size - todo.size, lastFailed)
                        if (left.isEmpty()) break
                        // Each batch of up to PARALLEL chats runs inside coroutineScope, which
                        // waits for all of them before the next batch; each chat gets one page per
                        // round.
                        for (batch in left.chunked(PARALLEL)) coroutineScope {
                            for ((s, before) in batch) launch {
                                try {
                                    pageInto(s, before)
                                } catch (e: Throwable) {
                                    // Cancellation is rethrown so it cancels the batch; any other
                                    // failure only records the chat.
                                    if (e is CancellationException) throw e
                                    synchronized(failed) { failed[s.id] = s.id }
                                }
                            }
                        }
                    }
                } finally {
                    // running is cleared even when the loop is cancelled or throws.
                    _progress.value = _progress.value.copy(running = false)
                }
            }
        }
    }

    /**
     * The seq to page before next: one above the highest seq of the chat not covered yet,
     * or null when everything above the floor is covered.
     */
    private fun nextBefore(s: SessionInfo, floor: Long): Long? = synchronized(lock) {
        var seq = s.seq
        // Covers are highest first, so one pass walks down through adjacent ranges: seq 1000 with
        // covers 900..1000 and 0..500 moves to 899, which the second range does not hold.
        covers[s.id].orEmpty().forEach { if (seq in it) seq = it.first - 1 }
        // That example yields 900 to page before; with floor 899, or once seq reaches zero, the
        // result is null and the chat counts as done.
        seq.takeIf { it > floor && it >= 1 }?.plus(1)
    }

    /** Fetches one page before [before], indexes it and extends the chat's cover over it. */
    internal suspend fun pageInto(s: SessionInfo, before: Long) {
        val page = source.page(s.id, before, PAGE)
        // Rows at or above before are ignored when finding the page's lowest seq.
        val bottom = page.rows.mapNotNull { it.seq.takeIf { q -> q < before } }
        // Without more history the cover reaches down to zero.
        val from = if (!page.hasMore) 0L else (bottom.minOrNull() ?: (before - 1))
        // The page goes through the same take path as offered rows, so floor, trust and forgotten
        // checks apply.
        val changed = take(mapOf(s.id to page.rows))
        synchronized(lock) {
            // Example: before 900 with rows 600 to 899 and more history adds 600..899; an empty
            // page with more history adds just 899..899.
            covers.getOrPut(s.id) { ArrayList() }.add(LongRange(from, before - 1))
            normalize(covers.getValue(s.id))
            // An entry, even empty, makes save write this chat's cover.
            dirty.getOrPut(s.id) { HashSet() }
        }
        if (changed) bump()
        // A save is scheduled even without index changes so the extended cover gets written.
        scheduleSave()
    }

    /**
     * Without only, all shown chats are used; with only, the chat must also be in shown, otherwise
     * the list is empty.
     */
    private fun within(only: String?): List<SessionInfo> {
        if (only == null) return source.shown()
        return source.shown().filter { it.id == only }
    }

    suspend fun search(query: String, limit: Int, chat: String? = null): Result = withContext(Dispatchers.Default) {
        prepare()
        ensureLoaded()
        val words = SearchWords.terms(query)
        if (words.isEmpty()) return@withContext Result(emptyList(), false)
        // When chat is null this covers every shown chat.
        val only = within(chat).mapTo(HashSet()) { it.id }
        val floors = source.floors()
        val mine = source.myId()
        val r = synchronized(lock) {
            // The filter runs inside the index search under lock and keeps out other chats,
            // messages at or below their floor and those the source reports gone.
            index.search(words, limit) {
                it.group in only && it.seq > (floors[it.group] ?: 0L) &&
                    !source.gone(it.group, it.key, it.alias)
            }
        }
        Result(r.docs.map {
            // A hit is mine only when the own id is known and equals the author.
            Hit(it.group, it.key, it.alias, it.seq, it.at, it.author, it.authorName,
                mine != null && it.author == mine, SearchWords.snippet(it.text, SearchWords.marks(it.text, words)))
        }, r.more)
    }

    private fun bump() = _version.update { it + 1 }

    // ///// Load and normalize

    private val loadLock = Mutex()

    /**
     * Loads the saved index once: blocks and covers, the journal and [early]. Blocks of chats
     * without a cover are deleted, and saved messages that are gone or below the floor are
     * marked for rewriting.
     */
    suspend fun ensureLoaded() {
        if (loaded) return
        loadLock.withLock {
            // Checked again after acquiring the mutex, so concurrent callers load only once.
            if (loaded) return
            withContext(Dispatchers.Default) {
                val st = store
                val docs = ArrayList<MessageIndex.Doc>()
                val tails = ArrayList<Pair<MessageIndex.Doc?, Pair<String, String>>>()
                val cover = HashMap<String, MutableList<LongRange>>()
                var hadJournal = false
                if (st != null) {
                    // A failing key listing is treated as an empty store.
                    val keys = runCatching { st.keys() }.getOrDefault(emptyList())
                    // Chats with a cover file are alive; blocks of any other chat are stale.
                    val alive = keys.filter { it.endsWith(COVER) }.map { it.removeSuffix(COVER) }.toSet()
                    keys.forEach { key ->
                        val chat = key.substringBefore('.')
                        when {
                            key == JOURNAL -> {
                                // If readJournalOnce already pulled the journal into early, it is
                                // not read again; early is merged below.
                                if (!synchronized(lock) { journalRead }) readJournal(st)?.let { tails += it }
                                hadJournal = true
                            }
                            key.endsWith(COVER) -> {
                                val json = runCatching { st.read(key) }.getOrNull()
                                // Ranges with a missing start or end are skipped.
                                cover[chat] = json?.get("cover").arr.orEmpty().mapNotNull { r ->
                                    (r[0].long ?: return@mapNotNull null)..(r[1].long ?: return@mapNotNull null)
                                }.toMutableList()
                            }
                            // A block without a cover is left over from an interrupted save.
                            chat !in alive -> synchronized(storeLock) { runCatching { st.delete(key) } }
                            else -> {
                                val json = runCatching { st.read(key) }.getOrNull()
                                // Unreadable blocks and entries that docFromJson rejects are
                                // skipped.
                                json?.get("m").arr.orEmpty().mapNotNull { docFromJson(chat, it) }.forEach { docs += it }
                            }
                        }
                    }
                }
                val floors = source.floors()
                // Dead documents are not loaded, but their blocks are marked below so the next
                // save rewrites them without those documents.
                val (dead, live) = docs.partition { doc ->
                    source.confirmedGone(doc.group, doc.key, doc.alias) ||
                        doc.seq <= (floors[doc.group] ?: 0L)
                }
                synchronized(storeLock) { synchronized(lock) {
                    // A chat with any forgotten floor gets none of its saved covers back.
                    for ((chat, ranges) in cover) if (chat !in forgotten) {
                        val mine = covers.getOrPut(chat) { ArrayList() }
                        mine += ranges
                        normalize(mine)
                    }
                    // Entries already indexed since are newer than the saved ones.
                    for (d in live) if (!isForgotten(d.group, d.seq) && index.get(d.group, d.key) == null) {
                        // Every loaded chat gets a covers entry, which save requires before
                        // writing the chat's blocks.
                        if (d.group !in covers) covers[d.group] = ArrayList()
                        index.put(d)
                    }
                    dead.forEach { markDirty(it.group, it.seq) }
                    // Journal entries are applied first and early last, so messages taken in this
                    // session win over saved ones.
                    val messages = tails.map { (doc, ids) -> Triple(ids.first, ids.second, doc) } +
                        early.map { (k, v) -> Triple(k.substringBefore('\u0000'), k.substringAfter('\u0000'), v.second) }
                    for ((chat, id, doc) in messages) {
                        if (doc != null) {
                            if (isForgotten(chat, doc.seq)) continue
                            if (doc.seq <= (floors[chat] ?: 0L) || source.confirmedGone(chat, doc.key, doc.alias)) continue
                        }
                        val prev = index.get(chat, id)
                        if (chat !in covers) covers[chat] = ArrayList()
                        // A null document removes the message, undoing an earlier indexed version.
                        val r = if (doc != null) index.put(doc) else index.remove(chat, id)
                        if (r) {
                            if (prev != null) markDirty(chat, prev.seq)
                            if (doc != null) markDirty(chat, doc.seq)
                        }
                    }
                    // early is emptied because its entries are now in the index and marked dirty.
                    early.clear()
                    // A journal found on disk keeps journalKept set, so a later save deletes it
                    // once the blocks are written.
                    journalKept = hadJournal || journalKept
                    journalDirty = false
                    loaded = true
                    loading = false
                } }
                // This save writes the marked blocks and, with journalKept set, deletes the
                // journal.
                if (dead.isNotEmpty() || journalKept) scheduleSave()
            }
        }
        // Reached only after a load actually ran, since both loaded checks return from the
        // function.
        bump()
    }

    /** The saved journal as documents (null when removed) with their chat and id, or null if unreadable. */
    private fun readJournal(st: Store): List<Pair<MessageIndex.Doc?, Pair<String, String>>>? {
        // A missing or unreadable journal gives null, which callers treat as no journal.
        val raw = runCatching { st.read(JOURNAL) }.getOrNull() ?: return null
        return raw.get("m").arr.orEmpty().mapNotNull { e ->
            val chat = e[0].str ?: return@mapNotNull null
            val id = e[1].str ?: return@mapNotNull null
            // A third element that is not an array, such as null, marks a removal.
            val d = e[2]
            (if (d is JsonArray) docFromJson(chat, d) else null) to (chat to id)
        }
    }

    private fun docFromJson(chat: String, e: JsonElement): MessageIndex.Doc? {
        // Entries without a key at position 0 or text at position 6 are dropped; a missing seq or
        // time becomes zero.
        val key = e[0].str ?: return null
        val text = e[6].str ?: return null
        return MessageIndex.Doc(chat, key, e[1].str, e[2].long ?: 0L,
            e[3].long ?: 0L, e[4].str, e[5].str, text)
    }

    /** A document as a positional array: key, alias, seq, at, author, author name, text. */
    private fun docJson(d: MessageIndex.Doc): JsonElement = JsonArray(listOf(
        JsonPrimitive(d.key), d.alias?.let { JsonPrimitive(it) } ?: JsonNull, JsonPrimitive(d.seq),
        JsonPrimitive(d.at), d.author?.let { JsonPrimitive(it) } ?: JsonNull,
        d.authorName?.let { JsonPrimitive(it) } ?: JsonNull, JsonPrimitive(d.text),
    ))

    /** Merges overlapping and adjacent [ranges] and orders them highest first. */
    private fun normalize(ranges: MutableList<LongRange>) {
        val out = ArrayList<LongRange>()
        for (r in ranges.sortedBy { it.first }) {
            val last = out.lastOrNull()
            // Adjacent ranges merge too: 0..9 and 10..20 become 0..20, while 30..40 stays apart,
            // giving 30..40 then 0..20 after reversing.
            if (last != null && r.first <= last.last + 1) out[out.lastIndex] = last.first..maxOf(last.last, r.last)
            else out += r
        }
        ranges.clear()
        // Reversed so the highest range comes first, which nextBefore relies on.
        ranges += out.asReversed()
    }

    /** Forgets chats that no longer exist, once the chat list is known to be complete. */
    private fun purgeGone() {
        // Without a complete chat list, a missing session may only mean the chat is not known yet,
        // so nothing is forgotten.
        if (!source.chatsKnown()) return
        val all = synchronized(lock) { covers.keys + index.groups() }
        // forget falls back to Long.MAX_VALUE when the session is null, so the chat is kept out
        // for good.
        all.filter { source.session(it) == null }.forEach { forget(it) }
    }

    /**
     * Indexing a non-array or out of range gives null, so the JSON readers above fall back to
     * their defaults.
     */
    private operator fun JsonElement.get(i: Int): JsonElement? = (this as? JsonArray)?.getOrNull(i)

    private companion object {
        const val TAG = "PeopleSearch"
        // Changes made within this delay after the first one share a single save.
        const val SAVE_DELAY_MS = 2000L
        const val MAX_PENDING = 4000
        const val EARLY_MAX = 20000
        // Rows requested per history page.
        const val PAGE = 300
        const val PARALLEL = 3

        /** Seqs per saved block file. */
        const val BLOCK = 2048L
        // Block keys are the chat, this mark and the block number; the cover key is the chat plus
        // COVER.
        const val BLOCK_MARK = ".b"
        const val COVER = ".cover"
        const val JOURNAL = "~journal"
    }
}
