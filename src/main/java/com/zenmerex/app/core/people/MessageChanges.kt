/*
 * Tracks message deletions, trash, restore, purge and edits per chat session. It keeps our own
 * delete requests until the server settles them, the rows the server has confirmed as removed, our
 * queued edits, and edited or restored rows that still need reading. Outgoing work goes through
 * the injected send, sendEdit, sendRestore and sendPurge functions. The changes they return, and
 * the pages pulled by fetch, all pass through take, which updates the confirmed sets, the cursor
 * and the read queue. Listeners learn of changes through the onRemoved and onRestored callbacks
 * and the versions, removed, restored and editNews flows. Most mutations end in save, which writes
 * the whole state, so load must run before any of them or the file's earlier state is overwritten.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.model.toJsonElement
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.outbox.SendErrors
import com.zenmerex.app.core.outbox.SendFailure
import com.zenmerex.app.platform.moveReplacing
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Message deletions and edits: our own ones still waiting for the server,
 * the confirmed ones from the change feed, and edited rows still to be read.
 */
class MessageChanges(
    /** Where the state is kept; null keeps it in memory only. */
    private val file: File?,
    private val send: suspend (Request) -> List<Change>,
    private val fetch: suspend (after: Long) -> Page,
    private val onRemoved: (Removed) -> Unit = {},
    private val onRestored: (sessionId: String) -> Unit = {},
    private val sendEdit: suspend (Edit) -> EditAnswer = { EditAnswer(it.id, it.seq, it.localId, it.at) },
    /** True settles the row, false puts it off again. */
    private val read: suspend (Edited) -> Boolean = { true },
    /** An edit the server took; false means the row is read again. */
    private val onEditDone: (Edit, EditAnswer) -> Boolean = { _, _ -> true },
    private val sendRestore: suspend (sessionId: String, batch: String) -> List<Change> = { _, _ -> emptyList() },
    private val sendPurge: suspend (sessionId: String, batch: String) -> List<Change> = { _, _ -> emptyList() },
) {
    // One delete or trash request of ours. key identifies it in pending, and confirm and giveBack
    // remove it by that key. requestBody pairs seqs with ids by position.
    data class Request(
        val key: String,
        val sessionId: String,
        val ids: List<String>,
        val localIds: List<String>,
        val seqs: List<Long>,
        val everyone: Boolean,
        val at: Long,
        val blobs: List<String> = emptyList(),
        val fromSeq: Long? = null,
        val toSeq: Long? = null,
        val trash: Boolean = false,
        val batch: String? = null,
        val memories: List<String>? = null,
    ) {
        /** Only a range with `toSeq >= fromSeq`. */
        val range: LongRange? get() {
            // Example: fromSeq 5 and toSeq 9 give 5..9. fromSeq 9 and toSeq 5 give null, as does
            // either value being missing.
            val f = fromSeq ?: return null
            val t = toSeq ?: return null
            return if (t >= f) f..t else null
        }
    }

    // The server's answer to an edit. When current is false, editKept returns false without asking
    // onEditDone, so the row is queued to be read again. The default sendEdit echoes the edit's
    // own fields, using its at as updatedAt.
    data class EditAnswer(
        val id: String,
        val seq: Long,
        val localId: String?,
        val updatedAt: Long,
        val rowRevision: Long? = null,
        val current: Boolean = true,
    )

    // One queued edit. key identifies it in edits. edit() drops any earlier edit with the same
    // session and id before adding this one.
    data class Edit(
        val key: String,
        val sessionId: String,
        val id: String,
        val localId: String?,
        val seq: Long,
        val ciphertext: String,
        val at: Long,
    )

    /** One server change. */
    data class Change(
        val cursor: Long,
        val sessionId: String,
        val messageId: String,
        val localId: String?,
        val seq: Long,
        val kind: String,
        val scope: String,
        val by: String,
        val at: Long,
    ) {
        /**
         * Any other scope, including the "me" that parseChange fills in when scope is missing,
         * reads as false.
         */
        val forEveryone: Boolean get() = scope == "everyone"
    }

    /** One server page, and where the next one starts. */
    data class Page(
        val changes: List<Change>,
        val hasMore: Boolean,
        val cursor: Long,
    )

    // Position in the server change feed, passed to fetch and guarded by lock. take raises it only
    // when advance is set, and never lowers it. load resets it to the saved value or to 0.
    private var cursor = 0L

    /** Whether the server speaks the change feed; null until it answered. */
    @Volatile
    var supported: Boolean? = null
        // Set to true after any successful send, edit or page fetch. It becomes false only when
        // sync sees a 404, and load restores it from the file.
        private set

    // Rows of one session, matched by id or by local id. The two sets are kept separately, so plus
    // and minus act on each field on its own.
    data class Gone(
        val ids: Set<String> = emptySet(),
        val localIds: Set<String> = emptySet(),
    ) {
        /** Holds for a message when its id or its local id is in it. */
        fun has(id: String?, localId: String?): Boolean =
            (id != null && id in ids) || (localId != null && localId in localIds)

        operator fun plus(o: Gone): Gone =
            Gone(ids + o.ids, localIds + o.localIds)

        /**
         * Example: ids {a, b} minus ids {b} leaves {a}. A row is removed from a field only if that
         * same field of o names it.
         */
        operator fun minus(o: Gone): Gone =
            Gone(ids - o.ids, localIds - o.localIds)
    }

    // done means the work was handled: sent, confirmed or skipped. waiting means a transient
    // failure left it queued. error holds the text shown for a permanent refusal.
    data class Outcome(
        val done: Boolean,
        val waiting: Boolean = false,
        val error: String? = null,
    )

    // serial comes from newsSerial and is unique per entry, so told can remove exactly the entries
    // the chat has shown.
    data class EditNews(
        val sessionId: String,
        val messageId: String,
        val outcome: Outcome,
        val serial: Long,
    )

    // Guards cursor, confirmed, pending, edits, toRead and newsSerial. Callbacks and network calls
    // run outside it.
    private val lock = Object()
    // Session id to the rows the server confirmed as deleted or trashed. Restores take rows out
    // again.
    private val confirmed = HashMap<String, Gone>()
    // Our delete requests that are neither confirmed nor refused. Their rows count as gone while
    // they stay here.
    private val pending = mutableListOf<Request>()
    // Queued edits in the order they were added. editedContent takes the last match.
    private val edits = mutableListOf<Edit>()
    /** Edited rows still to be read. */
    private val toRead = mutableListOf<Edited>()

    // A row to read again, identified by session and messageId. localId and seq are carried along
    // for read.
    data class Edited(
        val sessionId: String,
        val messageId: String,
        val localId: String?,
        val seq: Long,
    )

    // Rows announced as gone. From take, seqs covers only freshly removed ids. From delete, it
    // covers all of the request's seqs.
    data class Removed(
        val sessionId: String,
        val ids: Set<String>,
        val localIds: Set<String>,
        val seqs: Set<Long>,
    )

    // Raised by bump, announce and giveBack, one step per session at each call.
    private val _versions = MutableStateFlow<Map<String, Long>>(emptyMap())
    /** Session id to a counter, raised on every change there. */
    val versions: StateFlow<Map<String, Long>> = _versions

    // tryEmit never suspends. With replay 0, an event emitted while nobody collects is not kept.
    private val _removed = MutableSharedFlow<Removed>(extraBufferCapacity = 64)
    val removed: SharedFlow<Removed> = _removed

    private val _restored = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /** Sessions whose rows came back. */
    val restored: SharedFlow<String> = _restored

    // Serializes whole saves, so two writers never share the temp-and-move step. The snapshot is
    // taken under lock, which is not held during file I/O.
    private val saving = Object()
    // Allows only one sync at a time.
    private val syncing = Mutex()
    // Allows only one edit send at a time, so an edit's queued check and its removal are not
    // interleaved with another send.
    private val editing = Mutex()
    // Per session, entries wait here until told removes them. tell keeps only the earlier
    // refusals, so a success entry is replaced by the next entry for that session.
    private val _editNews = MutableStateFlow<Map<String, List<EditNews>>>(emptyMap())
    /** Edit answers per session, each with its own serial. */
    val editNews: StateFlow<Map<String, List<EditNews>>> = _editNews
    private var newsSerial = 0L

    /** Our deletes not confirmed yet. */
    val waiting: List<Request> get() = synchronized(lock) { pending.toList() }

    /** Gone, confirmed or still waiting to be sent. */
    fun isGone(sessionId: String, id: String?, localId: String?): Boolean =
        synchronized(lock) {
            // Confirmed rows are checked first. Otherwise any pending request of the session that
            // names the id or the local id counts.
            confirmed[sessionId]?.has(id, localId) == true ||
                pending.any {
                    it.sessionId == sessionId &&
                        ((id != null && id in it.ids) || (localId != null && localId in it.localIds))
                }
        }

    /** Confirmed and waiting rows of a session, as one set. */
    fun goneIn(sessionId: String): Gone = synchronized(lock) {
        (confirmed[sessionId] ?: Gone()) + pendingIn(sessionId)
    }

    // Unlike isGone, this ignores our pending requests.
    fun isConfirmedGone(sessionId: String, id: String?, localId: String?): Boolean =
        synchronized(lock) { confirmed[sessionId]?.has(id, localId) == true }

    // The caller must hold lock. Returns the union of all pending requests of the session.
    private fun pendingIn(sessionId: String): Gone =
        pending.filter { it.sessionId == sessionId }
            .fold(Gone()) { o, it -> o + Gone(it.ids.toSet(), it.localIds.toSet()) }

    // A copy, so callers can iterate it while take or readEdited change the list.
    val unread: List<Edited> get() = synchronized(lock) { toRead.toList() }

    val waitingEdits: List<Edit> get() = synchronized(lock) { edits.toList() }

    /** The ciphertext of the latest waiting edit of a message. */
    fun editedContent(sessionId: String, id: String?, localId: String?): String? =
        synchronized(lock) {
            // edit() replaces earlier edits by id only, so a localId match can still hit several
            // entries. The last one is the newest added.
            edits.lastOrNull { edit ->
                edit.sessionId == sessionId &&
                    ((id != null && edit.id == id) || (localId != null && edit.localId == localId))
            }?.ciphertext
        }

    // Replaces the in-memory state with the file's contents. A missing file, or text that does not
    // parse as a JSON object, leaves memory as it was.
    fun load() {
        val f = file ?: return
        if (!f.exists()) return
        val root = runCatching { HJson.parseToJsonElement(f.readText()).obj }.getOrNull() ?: return
        // Everything is replaced in one locked step, so readers never see a half-loaded state. A
        // missing kinds list also resets the cursor to 0.
        synchronized(lock) {
            // A cursor saved for other kinds is dropped, so the feed is fetched again.
            cursor = if (root["kinds"]?.arr?.mapNotNull { it.str }
                    ?.toSet() == KINDS) root["cursor"]?.long ?: 0L else 0L
            confirmed.clear()
            // Each session entry becomes a Gone. Non-string ids are dropped.
            root["gone"]?.obj?.forEach { (sid, v) ->
                confirmed[sid] = Gone(
                    ids = v["ids"].arr.orEmpty().mapNotNull { it.str }.toSet(),
                    localIds = v["localIds"].arr.orEmpty().mapNotNull { it.str }.toSet(),
                )
            }
            pending.clear()
            // Requests without key or sessionId are dropped.
            pending += root["pending"].arr.orEmpty().mapNotNull { parseRequest(it) }
            edits.clear()
            edits += root["edits"].arr.orEmpty().mapNotNull { parseEdit(it) }
            // Saved refusals come back as EditNews with done false and fresh serials. Entries
            // without sessionId or error are dropped.
            _editNews.value = root["refusals"].arr.orEmpty().mapNotNull { el ->
                val sessionId = el["sessionId"].str ?: return@mapNotNull null
                EditNews(
                    sessionId,
                    el["messageId"].str ?: "",
                    Outcome(done = false, error = el["error"].str ?: return@mapNotNull null),
                    ++newsSerial,
                )
            }.groupBy { it.sessionId }
            toRead.clear()
            // Rows missing a session or message id are dropped. A missing seq reads as 0.
            toRead += root["toRead"].arr.orEmpty().mapNotNull { el ->
                Edited(
                    el["sessionId"].str ?: return@mapNotNull null,
                    el["messageId"].str ?: return@mapNotNull null,
                    el["localId"].str,
                    el["seq"].long ?: 0L,
                )
            }
            // An absent value leaves supported null, as if the server had never answered.
            supported = root["supported"]?.bool
        }
    }

    // Returns true when there is no file, and false when writing fails. The failure is logged, and
    // the in-memory state stays as it was.
    private fun save(): Boolean {
        val f = file ?: return true
        var kept = true
        synchronized(saving) {
            val body = synchronized(lock) {
                // The kinds are saved next to the cursor so that load can tell whether the saved
                // cursor was taken for the same set of kinds.
                jsonOf(
                    "cursor" to cursor,
                    "kinds" to KINDS.toList(),
                    "supported" to supported,
                    "gone" to JsonObject(confirmed.mapValues { (_, it) ->
                        jsonOf("ids" to it.ids.toList(), "localIds" to it.localIds.toList())
                    }),
                    "pending" to JsonArray(pending.map { requestJson(it) }),
                    "edits" to JsonArray(edits.map { editJson(it) }),
                    "toRead" to JsonArray(toRead.map {
                        jsonOf("sessionId" to it.sessionId, "messageId" to it.messageId,
                            "localId" to it.localId, "seq" to it.seq)
                    }),
                    "refusals" to JsonArray(_editNews.value.values.flatten()
                        .filter { it.outcome.error != null }
                        .map {
                            jsonOf("sessionId" to it.sessionId, "messageId" to it.messageId,
                                "error" to it.outcome.error)
                        }),
                )
            }
            // Written to a temp file first, then moved over the old one.
            var tmp: File? = null
            try {
                f.parentFile?.mkdirs()
                // The temp file is created in the target's own directory, named after it.
                tmp = File.createTempFile(f.name, ".tmp", f.absoluteFile.parentFile)
                tmp.writeText(HJson.encodeToString(JsonElement.serializer(), body))
                tmp.moveReplacing(f, true)
            } catch (e: Exception) {
                AppLog.w(TAG, "message changes not saved", e)
                // On failure the temp file is deleted.
                tmp?.delete()
                kept = false
            }
        }
        return kept
    }

    /** Changes that arrived live; the cursor stays where the pages left it. */
    fun applyLive(changes: List<Change>) {
        // An empty list returns early, so nothing is saved.
        if (changes.isEmpty()) return
        take(changes, advance = false)
    }

    /** Sends what waits, then pulls the change feed. */
    suspend fun sync(): Boolean {
        // Queued deletes and edits are sent first, so their results are in place before the feed
        // is read. deliver catches every failure except cancellation, so a send failure does not
        // stop the fetch.
        syncing.withLock {
            sendWaiting()
            return try {
                // True only when every page and the re-read pass finish without throwing.
                fetchAll()
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: HttpException) {
                // A 404 means the server has no change feed.
                if (e.code == 404) {
                    supported = false
                    save()
                }
                false
            } catch (e: Exception) {
                // Any other failure returns false and leaves supported as it was.
                false
            }
        }
    }

    /** Pages until the server has no more, at most [MAX_PAGES]. */
    private suspend fun fetchAll() {
        // At most MAX_PAGES fetches. With 50, the counter reaches 50 after the fiftieth page and
        // the loop ends.
        var pages = 0
        do {
            val page = fetchPage()
            supported = true
            // page.cursor is passed as floor, so the cursor moves even when the page has no
            // changes.
            take(page.changes, advance = true, floor = page.cursor)
            // Stops on the last page, and also on an empty page even when hasMore is set.
            if (!page.hasMore || page.changes.isEmpty()) break
        } while (++pages < MAX_PAGES)
        // Runs even when the loop stopped at the page limit.
        readEdited()
    }

    /** Reads the edited rows again; a gone row counts as read. */
    private suspend fun readEdited() {
        // Works on a snapshot. Rows queued during the pass wait for a later one.
        for (edit in unread) {
            // Gone rows count as done without calling read.
            val done = if (isGone(edit.sessionId, edit.messageId, edit.localId)) {
                true
            } else try {
                read(edit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.w(TAG, "an edited row not read again", e)
                // A failed read keeps the row in toRead for the next pass.
                false
            }
            if (done) {
                synchronized(lock) {
                    // Removes every entry for that session and message. take and sendOneEdit add
                    // at most one each.
                    toRead.removeAll {
                        it.sessionId == edit.sessionId && it.messageId == edit.messageId
                    }
                }
                // Each settled row raises the session's version and saves on its own.
                bump(setOf(edit.sessionId))
                save()
            }
        }
    }

    // The cursor is read under lock, and fetch runs outside it.
    private suspend fun fetchPage(): Page = fetch(synchronized(lock) { cursor })

    /**
     * Applies a batch of changes. With [advance] the cursor moves up to the
     * highest change seen, and at least to [floor].
     */
    private fun take(changes: List<Change>, advance: Boolean, floor: Long? = null) {
        // Callbacks, flows and save all run after the locked update.
        val removed = mutableListOf<Removed>()
        // The latest change per message wins.
        val edited = changes
            .filter { it.kind == EDITED }
            .groupBy { it.sessionId to it.messageId }
            .values.map { group -> group.maxBy { it.cursor } }
        // Deleted, trashed and restored are grouped together so that the latest change decides.
        // Trashed at 10 and then restored at 12 leaves only the restore. Other kinds are not
        // applied here.
        val removals = changes
            .filter { it.kind == DELETED || it.kind == TRASHED || it.kind == RESTORED }
            .groupBy { it.sessionId to it.messageId }
            .values.map { group -> group.maxBy { it.cursor } }
        val restores = removals.filter { it.kind == RESTORED }
        synchronized(lock) {
            // Per session, the deletes and trashes that won.
            for ((sid, group) in removals
                .filter { it.kind != RESTORED }.groupBy { it.sessionId }
            ) {
                val goneNow = Gone(
                    ids = group.map { it.messageId }.toSet(),
                    localIds = group.mapNotNull { it.localId }.toSet(),
                )
                // Only rows not already gone are announced.
                val alreadyGone = (confirmed[sid] ?: Gone()) + pendingIn(sid)
                // Example: goneNow ids {a, b} and alreadyGone {a} give fresh {b}. Rows of our
                // pending requests were already announced by delete, so they are not announced
                // again.
                val fresh = (goneNow - alreadyGone)
                // confirmed takes all of goneNow, including rows that were already gone.
                confirmed[sid] = (confirmed[sid] ?: Gone()) + goneNow
                if (fresh.ids.isEmpty() && fresh.localIds.isEmpty()) continue
                removed += Removed(
                    sid,
                    fresh.ids,
                    fresh.localIds,
                    group.filter { it.messageId in fresh.ids }.map { it.seq }.toSet(),
                )
            }
            // Restores remove the named ids and local ids from confirmed. A session with nothing
            // confirmed is skipped, and pending requests are not touched.
            for ((sid, group) in restores.groupBy { it.sessionId }) {
                val c = confirmed[sid] ?: continue
                confirmed[sid] = c - Gone(
                    group.map { it.messageId }.toSet(),
                    group.mapNotNull { it.localId }.toSet(),
                )
            }
            // Example: cursor 40, floor 55 and a highest change of 50 give 55. The result is never
            // below the current cursor.
            if (advance) cursor = max(cursor, max(floor ?: 0L, changes.maxOfOrNull { it.cursor } ?: 0L))
        }
        // Announced after the lock is released, so listeners can call back into this class.
        announce(removed)
        // Edited and restored rows that are still not gone after this update are queued for
        // reading. A restored row may now have content to fetch.
        val moving = (edited + restores)
            .filter { !isGone(it.sessionId, it.messageId, it.localId) }
            .map {
                Edited(
                    it.sessionId,
                    it.messageId,
                    it.localId,
                    it.seq,
                )
            }
        // Each session with a restore is signalled once, even if nothing was confirmed there.
        // Errors from onRestored are swallowed.
        val ids = restores.map { it.sessionId }.toSet()
        for (sid in ids) {
            runCatching { onRestored(sid) }
            _restored.tryEmit(sid)
        }
        // Only restored sessions are bumped here. Edited rows bump their session once readEdited
        // settles them.
        bump(ids)
        if (moving.isNotEmpty()) synchronized(lock) {
            for (key in moving) {
                // Deduplicated by session and message. An existing entry keeps its seq.
                if (toRead.none { it.sessionId == key.sessionId && it.messageId == key.messageId }) {
                    toRead += key
                }
            }
        }
        // Saves on every call, even when nothing changed.
        save()
    }

    // Adds 1 to each listed session's counter in one atomic update.
    private fun bump(sessions: Set<String>) {
        if (sessions.isEmpty()) return
        _versions.update { current ->
            current.toMutableMap().apply {
                for (sid in sessions) this[sid] = (this[sid] ?: 0L) + 1
            }
        }
    }

    // For each row: the callback, then the version counters, then the flow. A failing callback is
    // logged and the rest still run.
    private fun announce(removed: List<Removed>) {
        if (removed.isEmpty()) return
        for (r in removed) {
            runCatching { onRemoved(r) }
                .onFailure { AppLog.w(TAG, "deleted rows stayed", it) }
        }
        _versions.update { current ->
            current.toMutableMap().apply {
                for (r in removed) this[r.sessionId] = (this[r.sessionId] ?: 0L) + 1
            }
        }
        for (r in removed) _removed.tryEmit(r)
    }

    /** Our own delete: the rows are gone at once, then the request is sent. */
    suspend fun delete(request: Request): Outcome {
        // The request joins pending before the announcement, so isGone is already true when
        // listeners react.
        synchronized(lock) { pending += request }
        announce(listOf(Removed(request.sessionId, request.ids.toSet(), request.localIds.toSet(), request.seqs.toSet())))
        // Saved before the network call, so the request survives a restart and sync resends it
        // through sendWaiting.
        save()
        // On a transient failure the request stays pending and the outcome has waiting set.
        return deliver(request)
    }

    /** Brings a trashed batch back. */
    suspend fun restore(sessionId: String, batch: String): Outcome {
        // A failure changes no state. Only the text from restoreRefusal is returned.
        val changes = try {
            sendRestore(sessionId, batch)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Outcome(false, error = restoreRefusal(e))
        }
        // The cursor stays put. The returned changes take rows out of confirmed and queue them for
        // reading.
        take(changes, advance = false)
        // The rows that came back are read again now, not at the next sync.
        readEdited()
        return Outcome(true)
    }

    /** Deletes a trashed batch for good. */
    suspend fun purge(sessionId: String, batch: String): Outcome {
        // A failure changes no state. Only the text from purgeRefusal is returned.
        val changes = try {
            sendPurge(sessionId, batch)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Outcome(false, error = purgeRefusal(e))
        }
        // The returned changes are applied like feed changes, without moving the cursor.
        take(changes, advance = false)
        return Outcome(true)
    }

    // Deletes go before edits, each over a snapshot. Outcomes are dropped here: failed work stays
    // queued or is given back inside deliver and deliverEdit.
    private suspend fun sendWaiting() {
        for (request in waiting) deliver(request)
        for (edit in waitingEdits) deliverEdit(edit)
    }

    // On success the returned changes are applied and the request is confirmed, even when the
    // change list is empty.
    private suspend fun deliver(r: Request): Outcome {
        val changes = try {
            send(r)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return failure(r, e)
        }
        supported = true
        take(changes, advance = false)
        // take runs while the request is still pending, so its own rows count as already gone and
        // are not announced twice.
        confirm(r)
        return Outcome(true)
    }

    // Three results: the server no longer having the message counts as confirmed; a permanent
    // failure gives the rows back with a refusal text; anything else leaves the request pending
    // and waiting.
    private fun failure(r: Request, e: Exception): Outcome {
        // A message the server no longer has counts as deleted.
        if (e is HttpException && e.errorCode == "message-not-found") {
            confirm(r)
            return Outcome(true)
        }
        if (SendErrors.classify(e) == SendFailure.Permanent) {
            giveBack(r)
            return Outcome(false, error = refusal(e))
        }
        return Outcome(false, waiting = true)
    }

    // Moves the request from pending into confirmed, adding all of its ids and local ids.
    private fun confirm(r: Request) {
        synchronized(lock) {
            pending.removeAll { it.key == r.key }
            confirmed[r.sessionId] = (confirmed[r.sessionId] ?: Gone()) +
                Gone(r.ids.toSet(), r.localIds.toSet())
        }
        save()
    }

    /** A refused delete: the rows come back to the chat. */
    private fun giveBack(r: Request) {
        // Only pending is cleared and confirmed is untouched. The rows stop counting as gone
        // unless the server confirmed them, and the version bump and restored signal let the chat
        // show them again.
        synchronized(lock) { pending.removeAll { it.key == r.key } }
        save()
        _versions.update { current ->
            current.toMutableMap().apply {
                this[r.sessionId] = (this[r.sessionId] ?: 0L) + 1
            }
        }
        runCatching { onRestored(r.sessionId) }
        _restored.tryEmit(r.sessionId)
    }

    /** Our edit: queued, replacing an earlier one of the same message, then sent. */
    suspend fun edit(e: Edit): Outcome {
        // Replaced by session and id, not by local id.
        synchronized(lock) {
            edits.removeAll { it.sessionId == e.sessionId && it.id == e.id }
            edits += e
        }
        // Bumped so the chat picks up the new text through editedContent before the server
        // answers.
        bump(setOf(e.sessionId))
        // Saved before sending, so the edit survives a restart and sync resends it.
        save()
        return deliverEdit(e)
    }

    /** The chat has shown these answers. */
    fun told(news: Collection<EditNews>) {
        // Entries are matched by serial across all sessions. Sessions left empty are removed.
        val done = news.map { it.serial }.toSet()
        // Only refusals are saved, so only they need a new save.
        val withFailure = news.any { it.outcome.error != null }
        _editNews.update { all ->
            all.mapValues { (_, it) -> it.filterNot { x -> x.serial in done } }
                .filterValues { it.isNotEmpty() }
        }
        if (withFailure) save()
    }

    private fun tell(e: Edit, o: Outcome) {
        // The serial is taken under lock, since load also advances newsSerial.
        val serial = synchronized(lock) { ++newsSerial }
        val news = EditNews(e.sessionId, e.id, o, serial)
        _editNews.update { all ->
            val before = all[e.sessionId].orEmpty().filter { it.outcome.error != null }
            all + (e.sessionId to before + listOf(news))
        }
    }

    private suspend fun deliverEdit(e: Edit): Outcome {
        val outcome = sendOneEdit(e)
        // SKIPPED is compared by identity, because a data class equals any Outcome(true). Refusals
        // were already told in editFailure, and waiting results are not told.
        if (!outcome.waiting && outcome !== SKIPPED && outcome.error == null) tell(e, outcome)
        // If this message is queued for reading, for example because editKept just failed, it is
        // read now rather than at the next sync.
        if (unread.any { it.sessionId == e.sessionId && it.messageId == e.id }) readEdited()
        return outcome
    }

    /** Sends one edit; an edit no longer queued is skipped. */
    private suspend fun sendOneEdit(e: Edit): Outcome {
        // Under the mutex, an edit that another caller sent, replaced or gave back meanwhile no
        // longer has its key in edits and is skipped.
        editing.withLock {
            if (synchronized(lock) { edits.none { it.key == e.key } }) return SKIPPED
            val answer = try {
                sendEdit(e)
            } catch (ce: CancellationException) {
                throw ce
            } catch (ex: Exception) {
                return editFailure(e, ex)
            }
            supported = true
            // When the answer is stale or onEditDone did not keep the row, the row is queued so
            // readEdited can fetch its server state.
            if (!editKept(e, answer)) {
                synchronized(lock) {
                    if (toRead.none { it.sessionId == e.sessionId && it.messageId == e.id }) {
                        toRead += Edited(e.sessionId, e.id, e.localId, e.seq)
                    }
                }
            }
            // Removed by key, so a newer edit of the same message, which has another key, stays
            // queued.
            synchronized(lock) { edits.removeAll { it.key == e.key } }
            save()
            return Outcome(true)
        }
    }

    /** False when the answer is stale or [onEditDone] did not keep the row. */
    private fun editKept(e: Edit, answer: EditAnswer): Boolean {
        // A stale answer returns false without calling onEditDone. Anything thrown by the callback
        // is logged and also gives false.
        if (!answer.current) return false
        return try {
            onEditDone(e, answer)
        } catch (t: Throwable) {
            AppLog.w(TAG, "edited row not kept", t)
            false
        }
    }

    // A transient failure leaves the edit queued and waiting. A permanent one records the refusal,
    // drops the edit, and signals the session so the chat shows the earlier text again.
    private fun editFailure(e: Edit, ex: Exception): Outcome {
        if (SendErrors.classify(ex) != SendFailure.Permanent) {
            return Outcome(false, waiting = true)
        }
        val out = Outcome(false, error = editRefusal(ex))
        tell(e, out)
        giveBackEdit(e)
        return out
    }

    // Besides dropping the edit, this bumps and signals the session, because editedContent no
    // longer returns the queued text.
    private fun giveBackEdit(e: Edit) {
        synchronized(lock) { edits.removeAll { it.key == e.key } }
        save()
        bump(setOf(e.sessionId))
        runCatching { onRestored(e.sessionId) }
        _restored.tryEmit(e.sessionId)
    }

    // Kind and scope strings match those written by requestBody and editBody and those read by
    // take.
    companion object {
        const val DELETED = "deleted"
        const val DELETED_QUOTE = "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0443\u0434\u0430\u043b\u0435\u043d\u043e"
        const val EDITED = "edited"
        const val EVERYONE = "everyone"
        const val MAX_IDS = 100
        private const val MAX_PAGES = 50
        const val ME = "me"
        const val PURGED = "purged"
        const val RESTORED = "restored"
        private const val TAG = "MessageChanges"
        const val TRASHED = "trashed"
        const val TRASH_DAYS = 30

        /**
         * A distinct instance, recognised by identity in deliverEdit.
         */
        private val SKIPPED = Outcome(true)

        /** The change kinds this app knows. */
        val KINDS: Set<String> = setOf("deleted", "edited", "trashed", "restored")

        /**
         * Known error codes are checked first. Otherwise a permanent failure gets one generic text
         * and any other failure gets another.
         */
        fun restoreRefusal(e: Throwable): String {
            when ((e as? HttpException)?.errorCode) {
                "forbidden" -> return "\u0412\u0435\u0440\u043d\u0443\u0442\u044c \u043c\u043e\u0436\u0435\u0442 \u0442\u043e\u043b\u044c\u043a\u043e \u0432\u043b\u0430\u0434\u0435\u043b\u0435\u0446 \u0447\u0430\u0442\u0430"
                "trash-expired" -> return "\u0421\u0440\u043e\u043a \u043a\u043e\u0440\u0437\u0438\u043d\u044b \u0432\u044b\u0448\u0435\u043b: \u044d\u0442\u043e \u0443\u0436\u0435 \u0443\u0434\u0430\u043b\u0435\u043d\u043e \u043d\u0430\u0432\u0441\u0435\u0433\u0434\u0430"
                "trash-not-found" -> return "\u0412 \u043a\u043e\u0440\u0437\u0438\u043d\u0435 \u044d\u0442\u043e\u0433\u043e \u0443\u0436\u0435 \u043d\u0435\u0442"
            }
            if (SendErrors.classify(e) == SendFailure.Permanent) {
                return "\u041d\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u043b\u043e\u0441\u044c \u0432\u0435\u0440\u043d\u0443\u0442\u044c"
            }
            return "\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u2014 \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0451 \u0440\u0430\u0437"
        }

        /**
         * Checked in order: trash-not-found, forbidden, any HTTP 400, then a permanent failure,
         * and anything else last.
         */
        fun purgeRefusal(e: Throwable): String {
            val http = e as? HttpException
            if (http?.errorCode == "trash-not-found") {
                return "\u0412 \u043a\u043e\u0440\u0437\u0438\u043d\u0435 \u044d\u0442\u043e\u0433\u043e \u0443\u0436\u0435 \u043d\u0435\u0442"
            }
            if (http?.errorCode == "forbidden") {
                return "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043d\u0430\u0432\u0441\u0435\u0433\u0434\u0430 \u043c\u043e\u0436\u0435\u0442 \u0442\u043e\u043b\u044c\u043a\u043e \u0432\u043b\u0430\u0434\u0435\u043b\u0435\u0446 \u0447\u0430\u0442\u0430"
            }
            if (http != null && http.code == 400) {
                return "\u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u043e\u043a\u0430 \u043d\u0435 \u0443\u043c\u0435\u0435\u0442 \u0443\u0434\u0430\u043b\u044f\u0442\u044c \u0438\u0437 \u043a\u043e\u0440\u0437\u0438\u043d\u044b \u0440\u0430\u043d\u044c\u0448\u0435 \u0441\u0440\u043e\u043a\u0430 \u2014 \u044d\u0442\u043e \u043f\u043e\u044f\u0432\u0438\u0442\u0441\u044f \u043f\u043e\u0441\u043b\u0435 \u0435\u0433\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f"
            }
            if (SendErrors.classify(e) == SendFailure.Permanent) {
                return "\u041d\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u043b\u043e\u0441\u044c \u0443\u0434\u0430\u043b\u0438\u0442\u044c"
            }
            return "\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u2014 \u043d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u0443\u0434\u0430\u043b\u0435\u043d\u043e, \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0451 \u0440\u0430\u0437"
        }

        /**
         * Error text for a refused delete. A null or "Not Found" error code falls through to the
         * 404 check, while any other unknown code goes straight to SendErrors.describe. Example:
         * an HTTP 404 with no error code gets the 404 text, and a non-HTTP failure gets describe.
         */
        fun refusal(e: Throwable): String {
            when ((e as? HttpException)?.errorCode) {
                null, "Not Found" -> {}
                "not-found" -> return "\u0427\u0430\u0442 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435"
                "not-yours" -> return "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0443 \u0432\u0441\u0435\u0445 \u043c\u043e\u0436\u043d\u043e \u0442\u043e\u043b\u044c\u043a\u043e \u0441\u0432\u043e\u0438 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f"
                "not-people-chat" -> return "\u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u043e\u043a\u0430 \u043d\u0435 \u0443\u043c\u0435\u0435\u0442 \u0443\u0434\u0430\u043b\u044f\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u0432 \u044d\u0442\u043e\u043c \u0447\u0430\u0442\u0435 \u2014 \u044d\u0442\u043e \u043f\u043e\u044f\u0432\u0438\u0442\u0441\u044f \u043f\u043e\u0441\u043b\u0435 \u0435\u0433\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f"
                "forbidden" -> return "\u0412 \u044d\u0442\u043e\u043c \u0447\u0430\u0442\u0435 \u0432\u044b \u043d\u0435 \u043c\u043e\u0436\u0435\u0442\u0435 \u0443\u0434\u0430\u043b\u044f\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u0443 \u0434\u0440\u0443\u0433\u0438\u0445"
                else -> return SendErrors.describe(e)
            }
            if ((e as? HttpException)?.code == 404) {
                return "\u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u043e\u043a\u0430 \u043d\u0435 \u0443\u043c\u0435\u0435\u0442 \u0443\u0434\u0430\u043b\u044f\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u2014 \u044d\u0442\u043e \u043f\u043e\u044f\u0432\u0438\u0442\u0441\u044f \u043f\u043e\u0441\u043b\u0435 \u0435\u0433\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f"
            }
            return SendErrors.describe(e)
        }

        /**
         * Known error codes come first. An HTTP 400 or 404 with any other code shares one text,
         * and everything else goes to SendErrors.describe.
         */
        fun editRefusal(e: Throwable): String {
            val http = e as? HttpException
            when (http?.errorCode) {
                "message-deleted" -> return "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0443\u0434\u0430\u043b\u0435\u043d\u043e \u2014 \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u0435\u0433\u043e \u0443\u0436\u0435 \u043d\u0435\u043b\u044c\u0437\u044f"
                "not-found" -> return "\u0427\u0430\u0442 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435"
                "not-yours" -> return "\u042d\u0442\u043e \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e \u0434\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u2014 \u0435\u0433\u043e \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u043d\u0435\u043b\u044c\u0437\u044f"
                "forbidden" -> return "\u0412 \u044d\u0442\u043e\u043c \u0447\u0430\u0442\u0435 \u0432\u044b \u043d\u0435 \u043c\u043e\u0436\u0435\u0442\u0435 \u043f\u0438\u0441\u0430\u0442\u044c"
                "message-not-found" -> return "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0443\u0434\u0430\u043b\u0435\u043d\u043e \u2014 \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u0435\u0433\u043e \u0443\u0436\u0435 \u043d\u0435\u043b\u044c\u0437\u044f"
            }
            if (http != null && (http.code == 400 || http.code == 404)) {
                return "\u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u043e\u043a\u0430 \u043d\u0435 \u0443\u043c\u0435\u0435\u0442 \u0438\u0437\u043c\u0435\u043d\u044f\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u2014 \u044d\u0442\u043e \u043f\u043e\u044f\u0432\u0438\u0442\u0441\u044f \u043f\u043e\u0441\u043b\u0435 \u0435\u0433\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f"
            }
            return SendErrors.describe(e)
        }

        /**
         * The request body for sending an edit.
         */
        fun editBody(e: Edit): JsonObject =
            jsonOf("kind" to "edited", "id" to e.id, "ciphertext" to e.ciphertext, "key" to e.key)

        /** Fields the server leaves out are taken from the edit itself. */
        fun parseEditAnswer(e: JsonElement?, edit: Edit): EditAnswer {
            // A missing id, seq or localId is taken from the edit, and a missing updatedAt becomes
            // the current clock. current is false only when the answer says false explicitly.
            val m = e["message"]
            return EditAnswer(
                m["id"].str ?: edit.id,
                m["seq"].long ?: edit.seq,
                m["localId"].str ?: edit.localId,
                m["updatedAt"].long ?: System.currentTimeMillis(),
                m["rowRevision"].long,
                e["current"].bool != false,
            )
        }

        /**
         * The shape parseEdit reads back.
         */
        private fun editJson(e: Edit): JsonObject =
            jsonOf("key" to e.key, "sessionId" to e.sessionId, "id" to e.id, "localId" to e.localId,
                "seq" to e.seq, "ciphertext" to e.ciphertext, "at" to e.at)

        /**
         * key, sessionId, id and ciphertext are required. A missing seq or at becomes 0.
         */
        private fun parseEdit(e: JsonElement): Edit? {
            val key = e["key"].str ?: return null
            val sessionId = e["sessionId"].str ?: return null
            val id = e["id"].str ?: return null
            val ciphertext = e["ciphertext"].str ?: return null
            return Edit(key, sessionId, id, e["localId"].str, e["seq"].long ?: 0L, ciphertext, e["at"].long ?: 0L)
        }

        /**
         * sessionId, messageId and kind are required. A missing scope becomes "me", and a missing
         * cursor or seq becomes 0.
         */
        fun parseChange(e: JsonElement?): Change? {
            val sessionId = e["sessionId"].str ?: return null
            val messageId = e["messageId"].str ?: return null
            val cursor = e["cursor"].long ?: 0L
            val localId = e["localId"].str
            val seq = e["seq"].long ?: 0L
            val kind = e["kind"].str ?: return null
            return Change(
                cursor,
                sessionId,
                messageId,
                localId,
                seq,
                kind,
                e["scope"].str ?: "me",
                e["by"].str ?: "",
                e["at"].long ?: 0L,
            )
        }

        /** Without a cursor in the page, the highest change's cursor, else [after]. */
        fun parsePage(e: JsonElement?, after: Long): Page {
            // hasMore is true only when the page says true explicitly.
            val changes = e["changes"].arr.orEmpty().mapNotNull { parseChange(it) }
            val hasMore = e["hasMore"].bool == true
            // Example: with no page cursor and changes at cursors 3 and 8, the result is 8. With
            // no changes it is after.
            val cursor = e["cursor"].long ?: changes.maxOfOrNull { it.cursor } ?: after
            return Page(changes, hasMore, cursor)
        }

        /**
         * The shape parseRequest reads back.
         */
        private fun requestJson(r: Request): JsonObject =
            jsonOf("key" to r.key, "sessionId" to r.sessionId, "ids" to r.ids, "localIds" to r.localIds,
                "seqs" to r.seqs, "everyone" to r.everyone, "at" to r.at, "blobs" to r.blobs,
                "fromSeq" to r.fromSeq, "toSeq" to r.toSeq, "trash" to r.trash, "batch" to r.batch,
                "memories" to r.memories)

        /**
         * key and sessionId are required. memories stays null when absent, which requestBody
         * treats as leaving the field out.
         */
        private fun parseRequest(e: JsonElement): Request? {
            val key = e["key"].str ?: return null
            val sessionId = e["sessionId"].str ?: return null
            return Request(
                key,
                sessionId,
                e["ids"].arr.orEmpty().mapNotNull { it.str },
                e["localIds"].arr.orEmpty().mapNotNull { it.str },
                e["seqs"].arr.orEmpty().mapNotNull { it.long },
                e["everyone"].bool == true,
                e["at"].long ?: 0L,
                e["blobs"].arr.orEmpty().mapNotNull { it.str },
                e["fromSeq"].long,
                e["toSeq"].long,
                e["trash"].bool == true,
                e["batch"].str,
                e["memories"].arr?.mapNotNull { it.str },
            )
        }

        /** With a range, ids whose seq falls inside it are left to the range. */
        fun requestBody(r: Request): JsonObject {
            // Four shapes, chosen in order: trash, then range delete, then everyone with blobs,
            // then plain delete.
            val range = r.range
            if (r.trash) {
                var ids = r.ids
                if (range != null) {
                    // Example: ids [a, b, c], seqs [4, 7, 12] and range 5..10 drop b, giving ids
                    // [a, c]. An id without a seq at its position is kept.
                    ids = ids.filterIndexed { i, _ ->
                        val seq = r.seqs.getOrNull(i)
                        seq == null || seq !in range
                    }
                }
                // Optional range, batch and memories fields are merged into the base object only
                // when present.
                val body = jsonOf("kind" to "trashed", "ids" to ids) +
                    (range?.let {
                        mapOf("range" to jsonOf("fromSeq" to it.first, "toSeq" to it.last))
                    } ?: emptyMap()) +
                    (r.batch?.let { mapOf("batch" to JsonPrimitive(it)) } ?: emptyMap()) +
                    (r.memories?.let { mapOf("memories" to it.toJsonElement()) } ?: emptyMap())
                return JsonObject(body)
            }
            if (range != null) {
                // Same filtering as for trash.
                val ids = r.ids.filterIndexed { i, _ ->
                    val seq = r.seqs.getOrNull(i)
                    seq == null || seq !in range
                }
                // A range delete is sent with scope everyone whatever the request's everyone flag
                // says.
                return jsonOf(
                    "kind" to "deleted",
                    "scope" to "everyone",
                    "ids" to ids,
                    "range" to jsonOf("fromSeq" to range.first, "toSeq" to range.last),
                )
            }
            // Blobs are sent only with an everyone delete.
            if (r.everyone && r.blobs.isNotEmpty()) {
                return jsonOf("kind" to "deleted", "scope" to "everyone", "ids" to r.ids, "blobs" to r.blobs)
            }
            return jsonOf("kind" to "deleted", "scope" to if (r.everyone) "everyone" else "me", "ids" to r.ids)
        }
    }
}
