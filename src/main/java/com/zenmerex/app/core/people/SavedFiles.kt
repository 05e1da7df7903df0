package com.zenmerex.app.core.people

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.crypto.HJson
import java.util.WeakHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Связка «файл (blob) → его дескриптор (handle)», сохраняемая через
 * переданные load/store.
 */
class SavedFiles(
    private val load: () -> String,
    private val store: (String) -> Unit,
) {
    /**
     * Stored text that is not a JSON object reads as an empty map, and non-string values are
     * dropped.
     */
    private val _map = MutableStateFlow(parse(load()))
    val map: StateFlow<Map<String, String>> = _map

    /** Успел ли вычистить битые дорожки своими силами. */
    @Volatile
    private var pruned = false

    fun handleOf(blob: String): String? = _map.value[blob]

    fun put(blob: String, handle: String) {
        // Maps keep insertion order, so at MAX entries a new blob drops the oldest one, while
        // rewriting a present blob keeps the count and drops nothing.
        _map.update { cur ->
            // Перезапись переносит blob в хвост порядка: это обновление,
            // а не новый файл, и обрезка по лимиту не должна трогать
            // свежак ради старого.
            (cur - blob + (blob to handle)).entries.toList().takeLast(MAX).associate { it.key to it.value }
        }
        store(encode(_map.value))
    }

    /** Убирает запись для blob, если она есть, и сохраняет изменения. */
    fun remove(blob: String) {
        if (!_map.value.containsKey(blob)) return
        _map.update { it - blob }
        store(encode(_map.value))
    }

    /**
     * Один раз за жизнь объекта выметает дорожки, чьих файлов больше нет.
     */
    fun pruneOnce(exists: (handle: String) -> Boolean) {
        if (pruned) return
        // The flag is set before pruning, so a throwing exists check is not repeated on later
        // calls.
        pruned = true
        prune(exists)
    }

    fun prune(exists: (handle: String) -> Boolean) {
        val gone = _map.value.filter { (_, handle) -> !exists(handle) }.keys
        if (gone.isEmpty()) return
        // This removes by key only, so entries put after the filter ran stay.
        _map.update { it - gone }
        store(encode(_map.value))
    }

    companion object {
        /** Сколько записей хранить; самые старые отбрасываются. */
        const val MAX = 500

        private val shared = WeakHashMap<Any, SavedFiles>()

        fun of(prefs: AppPrefs): SavedFiles =
            synchronized(shared) {
                // There is one instance per prefs, so all callers share one map and one flow.
                shared.getOrPut(prefs) {
                    SavedFiles({ prefs.savedChatFiles }, { prefs.savedChatFiles = it })
                }
            }

        fun parse(text: String): Map<String, String> = runCatching {
            (HJson.parseToJsonElement(text) as JsonObject).mapNotNull { (k, v) ->
                (v as? JsonPrimitive)?.takeIf { it.isString }?.content?.let { k to it }
            }.toMap()
        }.getOrDefault(emptyMap())

        /**
         * Entry order survives encode and parse, so oldest-first trimming still holds after a
         * restart.
         */
        fun encode(map: Map<String, String>): String =
            JsonObject(map.mapValues { JsonPrimitive(it.value) }).toString()
    }
}
