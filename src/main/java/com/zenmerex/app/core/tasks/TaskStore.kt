/*
 * Keeps the account's tasks as sealed key-value rows by handing storage, caching, pending writes
 * and change application to SealedKvItems, configured through the private Kind object. Kind keys
 * each task by its own id under a fixed prefix, converts it to and from JSON, stamps edits and
 * passes conflicts to TaskRules.merge. Lookups read the current snapshot of the items flow. Reopen
 * runs inside updateAll, so the rule sees the list held at write time rather than an older
 * snapshot.
 */
package com.zenmerex.app.core.tasks

import com.zenmerex.app.core.kv.AccountKv
import com.zenmerex.app.core.kv.KvItemKind
import com.zenmerex.app.core.kv.KvRow
import com.zenmerex.app.core.kv.SealedKvItems
import com.zenmerex.app.platform.nowMs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.io.File

/**
 * Опись задач поверх [SealedKvItems]: ключи под префиксом
 * `@zenmerex/task/v1/`, id — из самой задачи.
 */
class TaskStore(
    kv: AccountKv,
    seal: (JsonObject) -> String,
    open: (String) -> JsonElement?,
    cacheFile: File? = null,
    pendingFile: File? = null,
    private val now: () -> Long = ::nowMs,
    background: CoroutineScope? = null,
) {
    private val store = SealedKvItems(
        kv, Kind, seal, open, cacheFile, pendingFile, now, "Tasks", background,
    )

    /** Локальный набор задач по id. */
    val items: StateFlow<Map<String, SealedKvItems.Stored<TaskItem>>> = store.items

    val loaded: StateFlow<Boolean> = store.loaded

    suspend fun load() {
        store.load()
    }

    fun applyChanges(changes: List<KvRow>) = store.applyChanges(changes)

    fun task(id: String): TaskItem? = store.items.value[id]?.item

    /**
     * The snapshot is reduced to bare tasks by id before TaskItem.find resolves the reference.
     */
    fun find(ref: String): TaskItem? {
        val byId = items.value.mapValues { it.value.item }
        return TaskItem.find(byId, ref)
    }

    /**
     * Открыть закрытую задачу одной записью. Берётся свежая копия из
     * updateAll, а не снимок из потока.
     */
    suspend fun reopen(id: String, why: String?): Boolean {
        var opened = false
        store.updateAll { all ->
            val current = all.find { it.id == id }
            // listOfNotNull gives an empty list when the task is missing or not closed, so opened
            // stays false.
            val updated = listOfNotNull(current?.let { TaskRules.reopen(it, why, now()) })
            opened = updated.isNotEmpty()
            updated
        }
        return opened
    }

    private object Kind : KvItemKind<TaskItem> {
        override val prefix = "@zenmerex/task/v1/"
        override fun id(item: TaskItem) = item.id
        override fun read(json: JsonElement?) = TaskItem.from(json)
        override fun write(item: TaskItem) = item.toJson()
        override fun updatedAt(item: TaskItem) = item.updatedAt
        /**
         * updatedBy becomes "app" only when the last event was made by "app", as after reopen
         * appends its status event; otherwise it is kept.
         */
        override fun stamped(item: TaskItem, at: Long) = item.copy(
            updatedAt = at,
            updatedBy = if (item.events.lastOrNull()?.by == "app") "app" else item.updatedBy,
        )
        override fun merge(base: TaskItem?, mine: TaskItem, theirs: TaskItem) =
            TaskRules.merge(base, mine, theirs)
    }
}
