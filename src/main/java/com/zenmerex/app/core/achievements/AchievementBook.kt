package com.zenmerex.app.core.achievements

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.kv.AccountKv
import com.zenmerex.app.core.kv.KvRow
import com.zenmerex.app.core.kv.SealedKvItems
import com.zenmerex.app.platform.nowMs
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The earned set. Kept as a single account-scoped state item and counted on this device.
 */
class AchievementBook internal constructor(
    kv: AccountKv,
    seal: (JsonObject) -> String,
    open: (String) -> JsonElement,
    cacheFile: File? = null,
    pendingFile: File? = null,
    private val now: () -> Long = ::nowMs,
    background: CoroutineScope,
    /** Receives the full earned set after a count; failures are logged. */
    private val publish: suspend (List<Earned>) -> Unit = {},
    /** Receives the newly earned lines after a count; failures are logged. */
    private val told: suspend (List<Earned>) -> Unit = {},
) {
    private val store = SealedKvItems(
        kv, AchievementStateKind, seal, open, cacheFile, pendingFile, now, "Achievements", background,
    )

    /** Serializes the counting transform (read state → count → write state + earned).
     *  Pomodoro/mark/day writes happen outside it. */
    private val lock = Mutex()

    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready
    val state: StateFlow<AchievementState> =
        store.items.map { it["state"]?.item ?: AchievementState() }
            .stateIn(background, SharingStarted.Eagerly, store.items.value["state"]?.item ?: AchievementState())
    val loaded: StateFlow<Boolean> = store.loaded
    private val _fresh = MutableSharedFlow<List<Earned>>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /** Lines newly earned by a count, or re-offered through [announce]. */
    val fresh: SharedFlow<List<Earned>> = _fresh

    suspend fun load() {
        store.load()
        // Counting is allowed only once the stored state has loaded.
        _ready.value = true
    }

    fun applyChanges(changes: List<KvRow>): Boolean = store.applyChanges(changes)

    /**
     * ONE count for every catalog line whose fact reaches its goal under [inputs].
     *
     * New lines are written into the state and returned; lines already earned are
     * never counted again. [inputs] is read inside the store update, against the
     * state being written.
     */
    suspend fun count(inputs: (AchievementState) -> AchievementFacts.Inputs): List<Earned> {
        // No count until the store has loaded its stored state.
        if (!_ready.value) return emptyList()
        // Publishing and telling run after the lock is released, so they never hold up other
        // counts.
        val (got, all) = lock.withLock {
            var fresh = emptyList<Earned>()
            var all = emptyList<Earned>()
            store.updateAll { items ->
                val st = items.firstOrNull() ?: AchievementState()
                // Inputs are read against the state being updated, under the lock.
                val facts = AchievementFacts.of(inputs(st))
                val at = now()
                fresh = AchievementCatalog.all
                    .filterNot { it.id in st.earned }
                    .mapNotNull { line ->
                        // Earned no later than this count.
                        facts[line.fact]?.reached(line.goal)?.let { mark ->
                            Earned(line.id, minOf(mark.at, at), mark.ref, mark.assistant, line.title, line.how, at)
                        }
                    }
                // Fresh ids are absent from st.earned, so this adds lines and never replaces one.
                all = (st.earned + fresh.associateBy { it.id }).values.toList()
                // An empty list leaves the store unwritten, as with the null case in change(). The
                // earned set is still gathered for the caller.
                if (fresh.isEmpty()) return@updateAll emptyList()
                listOf(st.copy(earned = st.earned + fresh.associateBy { it.id }))
            }
            fresh to all
        }
        // Nothing is emitted, published or told when no line was newly earned.
        if (got.isEmpty()) return got
        AppLog.i("Achievements", "got: ${got.joinToString { it.id }}")
        // The celebration is offered first, so a slow or failing publish or told does not delay
        // it. tryEmit never suspends: past eight waiting lists the oldest is dropped, and with no
        // collector the list is lost.
        _fresh.tryEmit(got)
        // The new lines are already written, so a failure here is only logged and count still
        // returns them.
        try { publish(all) } catch (t: Throwable) { AppLog.w("Achievements", "not published", t) }
        try { told(got) } catch (t: Throwable) { AppLog.w("Achievements", "the computers were not told", t) }
        return got
    }

    /** Re-offers [got] to the celebration. */
    fun announce(got: List<Earned>) {
        _fresh.tryEmit(got)
    }

    /** Happening records. Each keeps the first time it occurred. */
    suspend fun mark(name: String, mark: AchievementState.Mark) = change {
        if (it.marks[name] != null) null else it.copy(marks = it.marks + (name to mark))
    }

    /** A Pomodoro run finished; each id is recorded once. */
    suspend fun pomodoro(id: String, at: Long) = change {
        if (id in it.pomodoros) null else it.copy(pomodoros = it.pomodoros + (id to at))
    }

    /** Records the day of [at], once per day. */
    suspend fun visited(at: Long = now()) {
        val day = AchievementFacts.dayOf(at).toString()
        // Skips the store write when the day is already recorded.
        if (state.value.days?.containsKey(day) == true) return
        change { if (day in it.days) null else it.copy(days = it.days + (day to at)) }
    }

    /** Stamps the opening time while the state is still fresh. */
    suspend fun opened() = change { if (!it.fresh) null else it.copy(openedAt = now()) }

    /** The celebration has shown this line: it stays earned, no longer waiting. */
    suspend fun seen(id: String) = change {
        // A missing or already seen line causes no write.
        val line = it.earned[id]?.takeIf { e -> !e.seen } ?: return@change null
        it.copy(earned = it.earned + (id to line.copy(seen = true)))
    }

    /** Publishes the whole earned set again IF any line of it is not in [published]. */
    suspend fun republish(published: Set<String>) {
        // This reads the derived state, not the store under the lock, so a count running at the
        // same time may not be included.
        val all = state.value.earned.values.toList()
        if (all.all { it.id in published }) return
        try { publish(all) } catch (t: Throwable) { AppLog.w("Achievements", "not published", t) }
    }

    suspend fun flush() = store.flush()

    /** One state edit through the store; [f] returns null for no change. */
    private suspend fun change(f: (AchievementState) -> AchievementState?) {
        store.updateAll {
            val st = it.firstOrNull() ?: AchievementState()
            listOfNotNull(f(st))
        }
    }
}
