package com.zenmerex.app.core.achievements

import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Заслуга: когда и чем выдана. Неизвестные ключи копятся в [extra] и дописываются
 * обратно при каждом сохранении.
 */
data class Earned(
    val id: String,
    /** Когда выдана. */
    val at: Long,
    /** Подпись для человека. */
    val ref: String? = null,
    val assistant: String? = null,
    val title: String? = null,
    val how: String? = null,
    /** Когда заслуга найдена; по умолчанию равно [at]. */
    val found: Long = at,
    /** Просмотрена ли. */
    val seen: Boolean = false,
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    fun toJson(): JsonObject {
        // Starts from extra so unknown keys survive; known keys written below overwrite any
        // same-named extra.
        val map = LinkedHashMap(extra)
        map["at"] = JsonPrimitive(at)
        map["found"] = JsonPrimitive(found)
        fun set(key: String, value: String?) {
            // A null field removes the key even if extra carried it.
            if (value != null) map[key] = JsonPrimitive(value) else map.remove(key)
        }
        set("ref", ref)
        set("assistant", assistant)
        set("title", title)
        set("how", how)
        // Written only when true; false is stored as an absent key.
        if (seen) map["seen"] = JsonPrimitive(true) else map.remove("seen")
        return JsonObject(map)
    }

    /** Слияние одной заслуги из двух файлов: берётся более ранняя, «found» — наименьший,
     *  «просмотрено» и лишние ключи объединяются. */
    fun merged(other: Earned): Earned {
        val winner = if (other.at < at) other else this
        // On equal at, this one wins; for clashing extra keys, this one's values override other's.
        return winner.copy(found = minOf(found, other.found), seen = seen || other.seen, extra = other.extra + extra)
    }

    companion object {
        private val KNOWN = setOf("at", "found", "ref", "assistant", "title", "how", "seen")

        /** null, если это не объект или в нём нет «at». Неизвестные ключи уходят в [extra]. */
        fun from(id: String, json: JsonElement?): Earned? {
            val m = json.obj ?: return null
            // Without "at" the whole record is rejected.
            val at = m["at"].long ?: return null
            return Earned(
                id,
                at,
                m["ref"].str,
                m["assistant"].str,
                m["title"].str,
                m["how"].str,
                m["found"].long ?: at,
                (m["seen"] as? JsonPrimitive)?.content == "true",
                m - KNOWN,
            )
        }
    }
}
