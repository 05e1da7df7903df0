package com.zenmerex.app.core.settings

import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Закреплённые (pinned) пункты в UI-настройках одного аккаунта.
 * Место хранения задаётся параметрами (key, section): список id лежит под ключом [key]
 * либо в корне settings, либо в подобъекте [section].
 */
class AccountPins(
    private val key: String,
    /** null — корень settings; иначе ключ подобъекта. */
    private val section: String? = null,
) {
    /** Закреплённые ключи аккаунта — уникальные непустые строковые элементы `key`. */
    fun keys(settings: JsonObject?): List<String> {
        val obj = if (section != null) settings?.get(section) as? JsonObject else settings
        return (obj?.get(key).getArr() ?: emptyList())
            .mapNotNull { (it.getStr()?.takeIf(String::isNotBlank)) }
            .distinct()
    }

    fun contains(settings: JsonObject?, id: String): Boolean = id in keys(settings)

    fun withPinned(settings: JsonObject, id: String, pinned: Boolean): JsonObject {
        val current = keys(settings)
        val next = if (pinned) (current + id).distinct() else current - id
        return write(settings, next)
    }

    /**
     * Переупорядочивает закреплённые ключи по [visibleOrder].
     * Закреплённые пункты, которых нет в [visibleOrder], остаются на своих местах,
     * а незакреплённые id из [visibleOrder] в список не попадают.
     */
    fun withOrder(settings: JsonObject, visibleOrder: List<String>): JsonObject {
        val current = keys(settings)
        val visibleKnown = visibleOrder.distinct().filter(current::contains)
        val visibleSet = visibleKnown.toSet()
        val iterator = visibleKnown.iterator()
        val next = current.map { id -> if (id in visibleSet) iterator.next() else id }
        return write(settings, next)
    }

    private fun write(settings: JsonObject, ids: List<String>): JsonObject {
        val s = section
        val obj = (if (s == null) settings else settings[s] as? JsonObject) ?: JsonObject(emptyMap())
        val m = obj.toMutableMap()
        if (ids.isEmpty()) m.remove(key) else m[key] = JsonArray(ids.map { JsonPrimitive(it) })
        // В подобъект секции дополнительно пишется маркер с пустым ключом.
        if (s != null) m[""] = JsonPrimitive(1)
        val section = JsonObject(m)
        if (s == null) return section
        return JsonObject(settings + (s to section))
    }
}
