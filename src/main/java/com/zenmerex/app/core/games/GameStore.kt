package com.zenmerex.app.core.games

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.kv.AccountKv
import com.zenmerex.app.core.kv.KvRow
import com.zenmerex.app.core.kv.SealedKvItems
import com.zenmerex.app.platform.nowMs
import java.io.File
import java.io.UnsupportedEncodingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The user's games, kept as sealed items in the account's key-value store
 * through [SealedKvItems], with an optional local cache and pending file.
 */
class GameStore(
    kv: AccountKv,
    seal: (JsonObject) -> String,
    open: (String) -> JsonElement,
    cacheFile: File? = null,
    pendingFile: File? = null,
    private val now: () -> Long = ::nowMs,
    background: CoroutineScope? = null,
) {
    /**
     * A supplied scope is used as it is. Otherwise a SupervisorJob keeps one failed piece of work
     * from cancelling the others on this scope.
     */
    private val later = background ?: CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val store = SealedKvItems(
        kv,
        GameItemKind,
        seal,
        open,
        cacheFile,
        pendingFile,
        now,
        tag = "Games",
        background = background,
    )

    /** The games the user has, by their id. */
    val items: StateFlow<Map<String, SealedKvItems.Stored<GameItem>>> = store.items
    val loaded: StateFlow<Boolean> = store.loaded
    val waiting: StateFlow<Int> = store.waiting

    /**
     * [work] is started in the background, and its failure is logged rather
     * than set loose.
     */
    fun inBackground(work: suspend () -> Unit) {
        // The failure is caught inside the work, so it is logged here instead of reaching the
        // scope.
        later.launch {
            try {
                work()
            } catch (
                @Suppress("TooGenericExceptionCaught") t: Throwable,
            ) {
                AppLog.w("Games", "a game's work in the background failed", t)
            }
        }
    }

    /** Loads the kept games into [items]. */
    @Throws(UnsupportedEncodingException::class)
    suspend fun load() = store.load()

    /** Applies rows received from the sync; returns what the store reports. */
    fun applyChanges(changes: List<KvRow>) = store.applyChanges(changes)

    /** The game of [id], if it is one the user has. */
    fun game(id: String): GameItem? = items.value[id]?.item

    /** Saves a new game. */
    suspend fun create(game: GameItem) = store.save(game)

    /**
     * Applies [apply] to the game of [id] and saves the resulting game when the
     * answer is [GameChange.Done]. A missing game is refused with "missing";
     * every refusal is logged.
     */
    suspend fun change(
        id: String,
        apply: (GameItem) -> GameChange,
    ): GameChange {
        // Stays "missing" when no kept game has this id, since apply is then never called.
        var verdict: GameChange = GameChange.Refused("missing")
        store.updateAll { kept ->
            val game = kept.find { it.id == id } ?: return@updateAll emptyList()
            verdict = apply(game)
            val done = (verdict as? GameChange.Done)?.game
            // Only a Done game is handed back to be saved. Any other verdict leaves the kept games
            // as they are.
            if (done != null) listOf(done) else emptyList()
        }
        (verdict as? GameChange.Refused)?.let {
            AppLog.i("Games", "the change of $id was refused: ${it.code}")
        }
        return verdict
    }

    /** Deletes the game of [id]. */
    suspend fun delete(id: String) = store.delete(id)

    /**
     * Flushes the pending changes and tells whether the game of [id] is no
     * longer waiting to be sent.
     */
    suspend fun send(id: String): Boolean {
        // The flush runs first, so the check below sees what is still waiting after this attempt
        // to send. False means the game is still waiting.
        store.flush()
        return !store.waitingAmong(listOf(id))
    }
}
