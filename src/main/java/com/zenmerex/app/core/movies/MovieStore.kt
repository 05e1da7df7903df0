package com.zenmerex.app.core.movies

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.kv.AccountKv
import com.zenmerex.app.core.kv.KvMutation
import com.zenmerex.app.core.kv.KvRow
import com.zenmerex.app.core.kv.KvWrite
import com.zenmerex.app.core.kv.SealedKvItems
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanType
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.io.File
import java.util.UUID

/**
 * Keeps the films and their passes as sealed key-value items, each film under its own key.
 * Changes made from the screens are written one after another through a single queue.
 */
class MovieStore(
    kv: AccountKv,
    seal: (JsonObject) -> String,
    open: (String) -> JsonElement,
    cacheFile: File? = null,
    pendingFile: File? = null,
    now: () -> Long = { System.currentTimeMillis() },
    background: CoroutineScope? = null,
    passSeal: (JsonObject) -> String = seal,
    passOpen: (String) -> JsonElement = open,
    passCacheFile: File? = null,
    passPendingFile: File? = null,
) {
    private val later = background ?: CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var consumer: Job? = null
    private val kv = kv
    private val seal = seal
    private val open = open
    private val now = now
    private val store = SealedKvItems(
        kv, MovieKind,
        seal, open,
        cacheFile, pendingFile, now, "Movies", background,
    )

    /** The passes, kept in their own group with their own seal and files. */
    private val passStore = SealedKvItems(
        kv, MoviePassKind,
        passSeal, passOpen,
        passCacheFile, passPendingFile, now, "MoviePasses", background,
    )

    val items = store.items
    val loaded = store.loaded
    val waiting = store.waiting

    /** The passes, keyed by [MoviePass.idOf]. */
    val passes = passStore.items

    private val queued = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    suspend fun load() {
        // Read the passes first; a failure there is rethrown only after the films are loaded and healed.
        val passResult = runCatching { passStore.load() }
        store.load()
        heal()
        passResult.getOrThrow()
    }

    /** Feed one batch of rows to both groups, each keeping its own and dropping the rest. */
    fun applyChanges(changes: List<KvRow>) {
        store.applyChanges(changes)
        passStore.applyChanges(changes)
    }

    /** The newest pass stored under any of these keys, or null. */
    fun passOf(keys: Collection<String>): MoviePass? =
        keys.mapNotNull { passes.value[MoviePass.idOf(it)]?.item }.maxByOrNull { it.at }

    /**
     * Whether the pass for these keys hides the film, see [MoviePass.hides]. Without a pass, a
     * [skipped] film counts as passed twice at its last change.
     */
    fun hidden(keys: Collection<String>, chosen: Boolean = false, skipped: MovieItem? = null): Boolean {
        // When no pass is stored, a skipped film is treated as passed twice, with both times set
        // to its last change, so the usual pass rule decides whether it stays hidden.
        val pass = passOf(keys) ?: skipped?.let { MoviePass(it.id, it.updatedAt, it.updatedAt, 2) }
            ?: return false
        return pass.hides(now(), chosen)
    }

    /** Whether a pass exists for these keys and is younger than 180 days. */
    fun reminded(keys: Collection<String>): Boolean {
        val pass = passOf(keys) ?: return false
        // 180 days in milliseconds: 180 × 86,400,000 = 15,552,000,000.
        return now() - pass.at < 15_552_000_000L
    }

    /** Record a pass for [key], counting one more than [was]. */
    fun passSoon(key: String, was: MoviePass?) {
        enqueue("passed by") {
            val now = now()
            // The count starts at 1 when there was no earlier pass.
            passStore.save(MoviePass(key, now, now, (was?.count ?: 0) + 1))
        }
    }

    /** Take a pass back: restore the one it replaced, or remove it when there was none. */
    fun unpassSoon(key: String, was: MoviePass?) {
        enqueue("restored") {
            if (was != null) passStore.save(was) else passStore.delete(MoviePass.idOf(key))
        }
    }

    suspend fun save(movie: MovieItem) {
        store.save(movie)
    }

    suspend fun delete(id: String) {
        store.delete(id)
    }

    /**
     * Run [change] on the single queue, in the order the changes were made. A failure is
     * logged, not thrown.
     */
    private fun enqueue(what: String, change: suspend () -> Unit) {
        synchronized(queued) {
            // The lock ensures only one consumer is ever running. If the consumer has ended, for
            // example because its scope was cancelled, the next change starts a new one.
            if (consumer?.isActive != true) {
                consumer = later.launch {
                    // Changes run one at a time, in the order they were sent.
                    for (change in queued) change()
                }
            }
        }

        // The capacity is MAX_VALUE, so there is always room for one more.
        queued.trySend {
            // The failure is caught here, so the loop keeps running and the changes queued after
            // it still run.
            runCatching { change() }.onFailure { AppLog.w("Movies", "the film was not $what", it) }
        }
    }

    /** See [enqueue]. */
    fun saveSoon(movie: MovieItem) = enqueue("kept") { save(movie) }

    /** See [enqueue]. */
    fun deleteSoon(id: String) = enqueue("removed") { delete(id) }

    /**
     * Store a swipe answer for a found film. An existing film (by [knownId] or the same film)
     * gets the new status; otherwise the film is added. The result tells what was there before,
     * or null when nothing was stored.
     */
    fun answerSoon(found: FoundMovie, status: MovieStatus, knownId: String?): Deferred<Answered?> {
        val changed = CompletableDeferred<Answered?>()
        enqueue("kept") {
            try {
                val all = items.value.values.map { it.item }
                val listed = knownId?.let { items.value[it]?.item }
                val existing = listed ?: all.firstOrNull { MovieImport.sameFilm(it, found) }
                if (existing != null) {
                    // A film that already has this status and is marked is not written again.
                    if (existing.status != status || existing.unmarked) {
                        store.save(existing.copy(status = status, unmarked = false))
                    }
                    // The earlier status and unmarked flag are kept so undoSoon can restore both.
                    changed.complete(Answered(existing.id, existing.status, null, existing.unmarked))
                } else {
                    val (merged, _) = MovieImport.merge(
                        all, listOf(found.copy(status = status)), now(), MovieStore.BY_APP_SWIPE,
                        newId = ::newId,
                    )
                    store.saveAll(merged)
                    // The new film is located again by sameFilm. If merge did not produce it, the
                    // result is null and there is nothing to undo.
                    val saved = merged.firstOrNull { MovieImport.sameFilm(it, found) }
                    saved
                        ?.let { Answered(it.id, was = null, created = it) }
                        .also { changed.complete(it) }
                }
            } catch (e: Throwable) {
                // The result is completed before rethrowing, so anyone awaiting it, such as
                // undoSoon, never waits forever. The rethrown error is then logged by enqueue.
                changed.complete(null)
                throw e
            }
        }
        return changed
    }

    /**
     * Take back an answer from [answerSoon]: a film it created is removed, otherwise the film
     * gets back its earlier status.
     */
    fun undoSoon(answered: Deferred<Answered?>) = enqueue("restored") {
        // undoSoon runs on the same queue after answerSoon, and answerSoon always completes its
        // result. A null result means nothing was stored, so there is nothing to take back.
        val undone = answered.await() ?: return@enqueue
        if (undone.created != null) {
            store.delete(undone.id)
        } else {
            // If the film was removed in the meantime, nothing is restored.
            val item = items.value[undone.id]?.item ?: return@enqueue
            val was = undone.was ?: return@enqueue
            store.save(item.copy(status = was, unmarked = undone.wasUnmarked))
        }
    }

    /** Wait for the pending films to be written. */
    suspend fun flush() {
        store.flush()
    }

    /** Join every group of records of the same film; returns how many doubles were joined away. */
    suspend fun heal(): Int {
        var joined = 0
        for ((keeper, extra) in MovieImport.doubles(items.value.values.map { it.item })) {
            if (mergeGroup(keeper, extra)) joined += extra.size
        }
        return joined
    }

    /**
     * Write a group of doubles as one film in a single versioned write: the keeper gets the
     * combined film and the doubles are deleted. Returns false when a member is not stored yet,
     * still waiting to be written, or the write is refused.
     */
    private suspend fun mergeGroup(
        keeper: MovieItem,
        extra: List<MovieItem>,
        merge: (MovieItem, MovieItem) -> MovieItem = MovieImport::absorb,
    ): Boolean {
        val held = items.value
        val group = listOf(keeper) + extra
        // -1 marks a member that has no stored row, so it cannot be written under a version.
        val versions = group.map { held[it.id]?.version ?: -1L }
        if (versions.any { it < 0L }) return false
        // A member whose write is still pending would be overwritten or conflict with this
        // versioned write.
        if (store.waitingAmong(group.map(MovieItem::id))) return false
        val merged = extra.fold(keeper, merge).let {
            // Only a changed film is stamped. Its time is at least one past its own last change.
            // For example, now = 1000 and updatedAt = 1500 give 1501.
            if (it == keeper) it else MovieKind.stamped(it, maxOf(now(), it.updatedAt + 1))
        }
        // The keeper is written under its own version and every double deleted under its own, in one write.
        val changes = buildList {
            // The versions list follows the order keeper then extra, so versions[0] belongs to the
            // keeper and versions[i + 1] to extra[i].
            add(KvMutation("@zenmerex/movie/v1/" + keeper.id, seal(merged.toJson()), versions[0]))
            extra.forEachIndexed { i, item ->
                add(KvMutation("@zenmerex/movie/v1/" + item.id, null, versions[i + 1]))
            }
        }
        // A thrown error or a result other than Written gives false, and nothing is applied
        // locally.
        val written = runCatching { kv.mutate(changes) }.getOrNull() as? KvWrite.Written ?: return false
        store.applyChanges(changes.map {
            // The write is applied locally right away. A deleted key carries an empty value, and
            // -1 is used when the write returned no version for a key.
            KvRow(it.key, it.value ?: "", written.versions[it.key] ?: -1L)
        })
        return true
    }

    /** Join the film [double] into the film [keeper], after the pending writes are flushed. */
    suspend fun merge(keeper: String, double: String): Boolean {
        // The flush runs first so the films' pending writes have stored versions. Otherwise
        // mergeGroup would refuse the merge.
        store.flush()
        val records = items.value
        val keep = records[keeper]?.item ?: return false
        val drop = records[double]?.item ?: return false
        return mergeGroup(keep, listOf(drop), MovieImport::absorb)
    }

    /** [merge], run on the queue. */
    fun mergeSoon(keeper: String, double: String): Deferred<Boolean> {
        val joined = CompletableDeferred<Boolean>()
        enqueue("merged") {
            try {
                joined.complete(merge(keeper, double))
            } catch (e: Throwable) {
                // False is completed before rethrowing, so the awaiting caller is not left
                // waiting.
                joined.complete(false)
                throw e
            }
        }
        return joined
    }

    /** Link every film in the library to the catalog. */
    suspend fun linkAll(catalog: LoadedCatalog): MovieLinker.Report {
        var report = MovieLinker.Report(0, 0, 0)
        store.updateAll { all ->
            MovieLinker.linkAll(all, catalog).let { (linked, reported) -> report = reported; linked }
        }
        return report
    }

    /** A lowercase random UUID. */
    fun newId(): String = UUID.randomUUID().toString().lowercase()

    /**
     * Merge found films into the library and save them. With a [catalog], the merged films
     * are linked to it before saving. Doubles are healed afterwards.
     */
    suspend fun import(found: List<FoundMovie>, catalog: LoadedCatalog? = null): MovieImport.Result {
        val (merged, made) = MovieImport.merge(items.value.values.map { it.item }, found, now(), MovieStore.BY_IMPORT, newId = ::newId)
        val linked = when {
            catalog == null -> merged
            else -> MovieLinker.linkAll(merged, catalog).first.let { hour ->
                merged.map { sent -> hour.firstOrNull { it.id == sent.id } ?: sent }
            }
        }
        store.saveAll(linked)
        // Healing after the save joins any doubles that this import created.
        heal()
        return made
    }

    /**
     * Import the films listed in watched-film notes among [plans]. Notes already moved are
     * skipped; once nothing is waiting to be written, the moved note ids are remembered.
     * Returns null when there was no note to move.
     */
    suspend fun moveFromPlans(plans: Collection<PlanItem>, catalog: LoadedCatalog? = null): MovieImport.Result? {
        val candidates = plans.filter { it.type == PlanType.Note && !it.archived && MovieImport.isWatchedNote(it.title) && !it.text.isNullOrBlank() }
        if (candidates.isEmpty()) return null

        // The moved ids are read with their version, so the write below does not overwrite a newer one.
        val (done, version) = readMoved()
        val left = candidates.filter { it.id !in done }
        if (left.isEmpty()) return null

        val found = left.flatMap { MovieImport.fromNote(it.text.orEmpty()) }

        // Import runs only when the notes yielded films. Notes that yielded none are still
        // remembered as moved below.
        val result = found.takeIf { it.isNotEmpty() }?.let { import(it, catalog) }
        flush()
        // While writes are still pending, the notes are not remembered, so they are moved again
        // next time.
        if (waiting.value > 0) return result
        return result.also {
            // The ids moved earlier and those moved now are stored together.
            val forgotten = done + left.map { coming -> coming.id }
            val body = JsonObject(
                mapOf(
                    "v" to JsonPrimitive(1),
                    "movedNotes" to JsonArray(forgotten.map { JsonPrimitive(it) }),
                ),
            )
            // A failed or refused write is only logged. The import result is still returned, and
            // the notes are tried again next time.
            runCatching {
                kv.mutate(listOf(KvMutation(META_KEY, seal(body), version)))
            }.onFailure {
                AppLog.w("Movies", "the move is remembered next time", it)
            }
        }
    }

    /** The ids of the notes already moved, with the version of their row (-1 when there is none). */
    private suspend fun readMoved(): Pair<Set<String>, Long> {
        val given = kv.list(META_KEY)
        val row = given.firstOrNull { it.key == META_KEY } ?: return emptySet<String>() to -1L
        // A body that is not an object, or that has no movedNotes array, gives an empty set of
        // ids.
        val body = open(row.value) as? JsonObject
        val ids = (body?.get("movedNotes") as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            .toSet()
        return ids to row.version
    }

    /**
     * What [answerSoon] changed: the film's id, its status and unmarked flag before the answer,
     * or the film it created.
     */
    class Answered(val id: String, val was: MovieStatus?, val created: MovieItem?, val wasUnmarked: Boolean = false)

    companion object {
        const val BY_APP_SWIPE = "swipe"
        const val BY_IMPORT = "import"
        const val META_KEY = "@zenmerex/movie-meta/v1"
    }
}
