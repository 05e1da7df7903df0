/*
 * Converts one plan item between its in-memory form and a versioned JSON object, and creates new
 * items. toJson starts from the preserved unknown keys and lays the known fields over them,
 * writing optional ones only when they carry a value. from does the reverse: it rejects any object
 * that lacks the version marker, a recognised type or a required field, and puts every other key
 * into extra so it survives the next toJson. parse adds text parsing in front of from, and made
 * fills in a new id and timestamps.
 */
package com.zenmerex.app.core.plans

import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.people.PeopleFiles
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Один пункт плана.
 *
 * Все поля кроме id/type/title/createdAt/updatedAt **опциональные** и при нулевом/пустом
 * значении отсутствуют в JSON. `tolerates unknown keys` — неизвестные поля из `extra`
 * ре-энкодятся как есть.
 */
data class PlanItem(
    val id: String,
    val type: PlanType,
    val title: String,
    val text: String? = null,
    val done: Boolean = false,
    val doneAt: Long? = null,
    val at: String? = null,
    val end: String? = null,
    val tz: String? = null,
    val repeat: PlanRepeat? = null,
    val remind: PlanRemind? = null,
    val doneDates: List<String> = emptyList(),
    val createdAt: Long,
    val updatedAt: Long,
    val by: String? = null,
    val updatedBy: String? = null,
    val archived: Boolean = false,
    val pinned: Boolean = false,
    val folder: String? = null,
    val file: PeopleFiles.Ref? = null,
    val files: List<PeopleFiles.Ref> = emptyList(),
    /** Неизвестные ключи, сохраняемые как есть. */
    val extra: Map<String, JsonElement> = emptyMap(),
) {

    /**
     * Each known field goes through putOrRemove, so a null or default value deletes the key
     * instead of leaving whatever extra held under that name.
     */
    fun toJson(): JsonObject {
        // Keys from extra keep their order and lead the resulting object.
        val m = LinkedHashMap<String, JsonElement>(extra)
        m["v"] = JsonPrimitive(1)
        m["id"] = JsonPrimitive(id)
        m["type"] = JsonPrimitive(type.id)
        m["title"] = JsonPrimitive(title)
        // Blank text, such as "  ", is omitted just like null.
        m.putOrRemove("text", text?.takeIf { it.isNotBlank() })
        // done is written only for PlanType.Task items that are done. For other types it is
        // dropped even when the field is true, although from reads it for every type.
        m.putOrRemove("done", if (type == PlanType.Task && done) true else null)
        m.putOrRemove("doneAt", doneAt)
        m.putOrRemove("at", at)
        m.putOrRemove("end", end)
        m.putOrRemove("tz", tz)
        m.putOrRemove(
            "repeat",
            repeat?.let {
                // every is always written, days only when non-empty and day only when set, so a
                // weekly repeat with no days encodes as {"every":"week"}.
                buildMap<String, JsonElement> {
                    put("every", JsonPrimitive(it.every))
                    if (it.days.isNotEmpty()) put("days", kotlinx.serialization.json.JsonArray(it.days.map(::JsonPrimitive)))
                    it.day?.let { d -> put("day", JsonPrimitive(d)) }
                }.let(::JsonObject)
            },
        )
        m.putOrRemove(
            "remind",
            remind?.let {
                // chat and machine are always written because from drops the whole remind object
                // when either is missing; before and after are optional.
                buildMap<String, JsonElement> {
                    put("chat", JsonPrimitive(it.chat))
                    put("machine", JsonPrimitive(it.machine))
                    it.before?.let { b -> put("before", JsonPrimitive(b)) }
                    it.after?.let { a -> put("after", JsonPrimitive(a)) }
                }.let(::JsonObject)
            },
        )
        // An empty list is left out, and from turns a missing array back into an empty list, so
        // the round trip gives equal values; files works the same way.
        m.putOrRemove("doneDates", doneDates.takeIf { it.isNotEmpty() }?.let { kotlinx.serialization.json.JsonArray(it.map(::JsonPrimitive)) })
        m.putOrRemove("createdAt", createdAt)
        m.putOrRemove("updatedAt", updatedAt)
        m.putOrRemove("by", by)
        m.putOrRemove("updatedBy", updatedBy)
        // archived and pinned appear only when true, and their absence reads back as false.
        m.putOrRemove("archived", if (archived) true else null)
        m.putOrRemove("pinned", if (pinned) true else null)
        m.putOrRemove("folder", folder)
        m.putOrRemove("file", file?.let { PeopleFiles.refJson(it) })
        m.putOrRemove("files", files.takeIf { it.isNotEmpty() }?.let { kotlinx.serialization.json.JsonArray(it.map(PeopleFiles::refJson)) })
        return JsonObject(m)
    }

    companion object {
        /**
         * Keys listed here never go into extra; any other key is kept verbatim and written back by
         * toJson.
         */
        private val KNOWN = setOf(
            "v", "id", "type", "title", "text", "done", "doneAt",
            "at", "end", "tz", "repeat", "remind", "doneDates",
            "createdAt", "updatedAt", "by", "updatedBy", "archived",
            "pinned", "folder", "file", "files",
        )

        /**
         * Returns null instead of throwing. A non-object, a v other than 1, an unknown type, or a
         * missing id, title, createdAt or updatedAt all end in null, and runCatching turns any
         * thrown error into null as well. The inner return null statements leave from itself
         * because runCatching is inline.
         */
        fun from(j: JsonElement): PlanItem? = runCatching {
            val o = j as? JsonObject ?: return null
            if ((o["v"] as? JsonPrimitive)?.intOrNull != 1) return null
            val type = PlanType.of((o["type"] as? JsonPrimitive)?.contentOrNull) ?: return null
            val repeat = (o["repeat"] as? JsonObject)?.let {
                // Only "day", "week" and "month" are accepted; any other value drops the repeat
                // while the item still parses.
                val every = (it["every"] as? JsonPrimitive)?.contentOrNull?.takeIf { e -> e in setOf("day", "week", "month") }
                    ?: return@let null
                // Non-integer entries and values outside 1..7 are dropped one by one, so [1, 9,
                // "x", 3] becomes [1, 3].
                val days = (it["days"] as? kotlinx.serialization.json.JsonArray)
                    ?.mapNotNull { v -> (v as? JsonPrimitive)?.intOrNull }
                    ?.filter { d -> d in 1..7 } ?: emptyList()
                // A day outside 1..31 becomes null and does not invalidate the repeat.
                val day = (it["day"] as? JsonPrimitive)?.intOrNull?.takeIf { d -> d in 1..31 }
                PlanRepeat(every, days, day)
            }
            // If chat or machine is absent or not a primitive, remind becomes null; before and
            // after stay null when they are missing or mistyped.
            val remind = (o["remind"] as? JsonObject)?.let {
                PlanRemind(
                    chat = (it["chat"] as? JsonPrimitive)?.contentOrNull ?: return@let null,
                    machine = (it["machine"] as? JsonPrimitive)?.contentOrNull ?: return@let null,
                    before = (it["before"] as? JsonPrimitive)?.intOrNull,
                    after = (it["after"] as? JsonPrimitive)?.booleanOrNull,
                )
            }
            // done, archived and pinned are true only when their value reads as true; anything
            // else, including a missing key, gives false.
            PlanItem(
                id = (o["id"] as? JsonPrimitive)?.contentOrNull ?: return null,
                type = type,
                title = (o["title"] as? JsonPrimitive)?.contentOrNull ?: return null,
                text = (o["text"] as? JsonPrimitive)?.contentOrNull,
                done = (o["done"] as? JsonPrimitive)?.booleanOrNull == true,
                doneAt = (o["doneAt"] as? JsonPrimitive)?.longOrNull,
                at = (o["at"] as? JsonPrimitive)?.contentOrNull,
                end = (o["end"] as? JsonPrimitive)?.contentOrNull,
                tz = (o["tz"] as? JsonPrimitive)?.contentOrNull,
                repeat = repeat,
                remind = remind,
                doneDates = (o["doneDates"] as? kotlinx.serialization.json.JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList(),
                createdAt = (o["createdAt"] as? JsonPrimitive)?.longOrNull ?: return null,
                updatedAt = (o["updatedAt"] as? JsonPrimitive)?.longOrNull ?: return null,
                by = (o["by"] as? JsonPrimitive)?.contentOrNull,
                updatedBy = (o["updatedBy"] as? JsonPrimitive)?.contentOrNull,
                archived = (o["archived"] as? JsonPrimitive)?.booleanOrNull == true,
                pinned = (o["pinned"] as? JsonPrimitive)?.booleanOrNull == true,
                folder = (o["folder"] as? JsonPrimitive)?.contentOrNull,
                file = o["file"]?.let { PeopleFiles.parseRef(it) },
                files = (o["files"] as? kotlinx.serialization.json.JsonArray)?.mapNotNull { PeopleFiles.parseRef(it) } ?: emptyList(),
                extra = o.filterKeys { it !in KNOWN },
            )
        }.getOrNull()

        /**
         * A text that fails to parse and an object that from rejects both yield null.
         */
        fun parse(text: String): PlanItem? = runCatching { from(HJson.parseToJsonElement(text)) }.getOrNull()

        /**
         * Builds an item with a random UUID, createdAt and updatedAt both equal to now, and by set
         * to "app"; all other fields keep their defaults.
         */
        fun made(
            type: PlanType, title: String, text: String? = null, at: String? = null,
            tz: String? = null, now: Long = System.currentTimeMillis(),
        ): PlanItem = PlanItem(
            id = java.util.UUID.randomUUID().toString(),
            type = type,
            title = title,
            text = text,
            at = at,
            tz = tz,
            createdAt = now,
            updatedAt = now,
            by = "app",
        )
    }
}

/** Помощник: положить ключ, если значение ненулевое, иначе убрать. */
private fun MutableMap<String, JsonElement>.putOrRemove(key: String, value: Any?) {
    // Strings, numbers, booleans and JSON elements are stored and null removes the key; a value of
    // any other type leaves the map unchanged.
    when (value) {
        null -> remove(key)
        is String -> put(key, JsonPrimitive(value))
        is Number -> put(key, JsonPrimitive(value))
        is Boolean -> put(key, JsonPrimitive(value))
        is JsonElement -> put(key, value)
        else -> Unit
    }
}
