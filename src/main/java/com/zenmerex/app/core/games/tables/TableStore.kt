package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.kv.AccountKv
import com.zenmerex.app.core.kv.KvRow
import com.zenmerex.app.core.kv.SealedKvItems
import com.zenmerex.app.platform.nowMs
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The tables of one account, kept as sealed key-value items.
 */
class TableStore(
    kv: AccountKv,
    seal: (JsonObject) -> String,
    open: (String) -> JsonElement,
    cacheFile: File? = null,
    pendingFile: File? = null,
    now: () -> Long = { nowMs() },
    background: CoroutineScope? = null,
) {
    private val store = SealedKvItems(
        kv = kv, kind = TableItemKind, seal = seal, open = open,
        cacheFile = cacheFile, pendingFile = pendingFile, now = now, tag = "Tables",
        background = background,
    )

    val items: StateFlow<Map<String, SealedKvItems.Stored<TableItem>>> = store.items
    val loaded: StateFlow<Boolean> = store.loaded

    suspend fun load() = store.load()

    fun applyChanges(changes: List<KvRow>): Boolean = store.applyChanges(changes)

    /** The last known state of one table, or null if it is not stored. */
    fun table(id: String): TableItem? = items.value[id]?.item

    /** Saves a new table. */
    suspend fun create(table: TableItem) = store.save(table)

    /**
     * Applies [f] to the table with [id] and saves the table of a `Done` result.
     * A missing table is refused with the code "missing".
     */
    suspend fun change(id: String, f: (TableItem) -> TableItem.Change): TableItem.Change {
        // Stays "missing" when no table has [id], because [f] is then never called.
        var outcome: TableItem.Change = TableItem.Change.Refused("missing")
        store.updateAll {
            // The inner `it` is each stored table; with no match the lambda returns an empty list
            // and saves nothing.
            outcome = f(it.find { it.id == id } ?: return@updateAll emptyList())
            // Only a `Done` result is written back; any other outcome leaves the stored table
            // unchanged.
            listOfNotNull((outcome as? TableItem.Change.Done)?.let { done -> done.table })
        }
        (outcome as? TableItem.Change.Refused)?.let { AppLog.i("Tables", "the change of $id was refused: ${it.code}") }
        return outcome
    }

    /** Deletes the table with [id]. */
    suspend fun delete(id: String) = store.delete(id)

    /** Flushes pending writes; true when the table is no longer waiting to be sent. */
    suspend fun send(id: String): Boolean {
        // Flush first so the waiting check sees the state after this send attempt; an id still
        // waiting makes the result false.
        store.flush()
        return !store.waitingAmong(listOf(id))
    }
}
