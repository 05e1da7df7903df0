/*
 * Wraps a SealedKvItems store in a plan-specific Kind, so sealing, caching, pending writes and
 * relay rows are all handled there while this class passes its flows and calls through. saveSoon
 * and updateSoon launch into the caller's scope and log a failure instead of throwing it. merge is
 * the field-by-field conflict rule that Kind hands to the store when two copies of one item
 * diverge.
 */
package com.zenmerex.app.core.plans

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.kv.AccountKv
import com.zenmerex.app.core.kv.KvItemKind
import com.zenmerex.app.core.kv.KvRow
import com.zenmerex.app.core.kv.SealedKvItems
import com.zenmerex.app.core.kv.mergeText
import com.zenmerex.app.platform.nowMs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.io.File

/**
 * Plans and notes as sealed key-value items, each under `@zenmerex/plan/v1/<id>`.
 */
class PlanStore(
    kv: AccountKv,
    seal: (JsonObject) -> String,
    open: (String) -> JsonElement?,
    cacheFile: File? = null,
    pendingFile: File? = null,
    now: () -> Long = ::nowMs,
    background: CoroutineScope? = null,
) {
    /**
     * Kind supplies the key prefix, the JSON conversion, stamping and merging; the other arguments
     * pass through unchanged.
     */
    private val store = SealedKvItems(kv, Kind, seal, open, cacheFile, pendingFile, now, "Plans", background)

    val items: StateFlow<Map<String, SealedKvItems.Stored<PlanItem>>> = store.items
    val loaded: StateFlow<Boolean> = store.loaded

    /** How many changes are not yet known to the relay. */
    val waiting: StateFlow<Int> = store.waiting

    suspend fun load() = store.load()

    fun applyChanges(changes: List<KvRow>) = store.applyChanges(changes)

    suspend fun save(item: PlanItem) = store.save(item)

    /** [save] in [scope]; a failure is logged. */
    fun saveSoon(item: PlanItem, scope: CoroutineScope) {
        // The launched job is not returned, so a caller cannot await the save; a failure leaves
        // only the warning log.
        scope.launch { runCatching { save(item) }.onFailure { AppLog.w("Plans", "the item was not kept", it) } }
    }

    /** Replaces item [id] with what [change] makes of its current copy; `null` leaves it as it is. */
    fun updateSoon(id: String, scope: CoroutineScope, change: (PlanItem?) -> PlanItem?) {
        scope.launch {
            // change receives the first item with a matching id, or null when there is none;
            // listOfNotNull turns a null result into an empty list, so updateAll is handed no
            // item.
            runCatching { store.updateAll { all -> listOfNotNull(change(all.find { it.id == id })) } }
                .onFailure { AppLog.w("Plans", "the item was not changed", it) }
        }
    }

    companion object {
        private const val PREFIX = "@zenmerex/plan/v1/"

        fun key(id: String) = PREFIX + id

        /**
         * Three-way merge by field: a field [mine] changed against [base] wins, otherwise [theirs]
         * stands; the text goes through [mergeText]. Without a base, theirs wins and mine fills
         * its empty fields.
         */
        fun merge(base: PlanItem?, mine: PlanItem, theirs: PlanItem): PlanItem {
            // Fields not named below, such as title and done, come from theirs. Lists are joined
            // with theirs first and duplicates dropped, so doneDates [a, b] and [b, c] give [a, b,
            // c].
            if (base == null) {
                return theirs.copy(
                    text = mergeText(null, mine.text, theirs.text),
                    at = theirs.at ?: mine.at,
                    end = theirs.end ?: mine.end,
                    tz = theirs.tz ?: mine.tz,
                    repeat = theirs.repeat ?: mine.repeat,
                    remind = theirs.remind ?: mine.remind,
                    doneDates = (theirs.doneDates + mine.doneDates).distinct(),
                    folder = theirs.folder ?: mine.folder,
                    file = theirs.file ?: mine.file,
                    files = (theirs.files + mine.files).distinct(),
                )
            }
            fun <T> pick(get: PlanItem.() -> T): T {
                val b = base.get(); val m = mine.get(); val t = theirs.get()
                // Equality decides, so a field mine set back to its base value counts as
                // unchanged. With base title "A", mine "B" and theirs "C", the result is "B"; with
                // mine "A", it is "C". When both sides changed a field, mine wins.
                return if (m != b) m else t
            }
            // Lists are picked whole here rather than joined, and fields not named, such as
            // updatedAt, keep the value from theirs.
            return theirs.copy(
                type = pick { type },
                title = pick { title },
                text = mergeText(base.text, mine.text, theirs.text),
                done = pick { done },
                doneAt = pick { doneAt },
                at = pick { at },
                end = pick { end },
                tz = pick { tz },
                repeat = pick { repeat },
                remind = pick { remind },
                doneDates = pick { doneDates },
                archived = pick { archived },
                pinned = pick { pinned },
                folder = pick { folder },
                file = pick { file },
                files = pick { files },
            )
        }
    }

    private object Kind : KvItemKind<PlanItem> {
        override val prefix = PREFIX
        override fun id(item: PlanItem) = item.id
        override fun read(json: JsonElement?) = json?.let { PlanItem.from(it) }
        override fun write(item: PlanItem) = item.toJson()
        override fun updatedAt(item: PlanItem) = item.updatedAt
        override fun stamped(item: PlanItem, at: Long) = item.copy(updatedAt = at, updatedBy = "app")
        /**
         * The Companion qualifier is needed because an unqualified merge inside Kind would resolve
         * to this override and call itself.
         */
        override fun merge(base: PlanItem?, mine: PlanItem, theirs: PlanItem) = Companion.merge(base, mine, theirs)
    }
}
