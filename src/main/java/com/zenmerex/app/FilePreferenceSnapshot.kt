package com.zenmerex.app

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal fun mergePreferenceChanges(
    values: MutableMap<String, JsonElement>,
    changes: Map<String, JsonElement?>,
) {
    for ((key, value) in changes) {
        // A null value deletes the key instead of storing null.
        if (value == null) values.remove(key) else values[key] = value
    }
}

// Commits run one at a time, so each snapshot already holds the changes of every commit before it.
private val commitLock = Any()

/** Сохраняет изменения настроек без удержания lock карты во время записи; в память они попадают только после успешного persist. */
internal fun commitPreferenceChanges(
    values: MutableMap<String, JsonElement>,
    changes: Map<String, JsonElement?>,
    persist: (JsonObject) -> Boolean,
): Boolean {
    synchronized(commitLock) {
        // The copy is taken under the map's lock, so persist sees a consistent snapshot while the
        // write itself runs without it.
        val candidate = synchronized(values) {
            values.toMutableMap().also { mergePreferenceChanges(it, changes) }
        }
        // On a failed persist the in-memory map stays exactly as it was.
        if (!persist(JsonObject(candidate))) return false
        // The changes are re-applied rather than swapping in candidate, so changes others made to
        // the map during persist are not lost from memory.
        synchronized(values) { mergePreferenceChanges(values, changes) }
        return true
    }
}
