/*
 * Turns outbox items into one JSON array string with HJson, and turns such a string back into
 * items. encode passes each item through toJson. decode parses the array and rebuilds each element
 * through fromJson.
 */
package com.zenmerex.app.core.outbox

import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.sync.Delivery
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * 发件箱持久化编解码(纯函数,无 Android 依赖)。
 *
 * 空列表编码为 null;解码时无法解析的条目被跳过。
 */
object OutboxCodec {

    fun encode(items: List<OutboxItem>): String? {
        if (items.isEmpty()) return null
        return HJson.encodeToString(
            JsonElement.serializer(),
            JsonArray(items.map { it.toJson() }),
        )
    }

    fun decode(json: String?): List<OutboxItem> {
        // A blank string gives an empty list, and so does text that is not a JSON array (for
        // example an object or malformed JSON), so decode never throws.
        if (json.isNullOrBlank()) return emptyList()
        val arr = runCatching { HJson.parseToJsonElement(json).jsonArray }.getOrNull()
            ?: return emptyList()
        // Failures are caught per element, so one bad entry does not lose the rest. For example,
        // in three entries where one has an unknown delivery name, that one is dropped and two
        // items come back.
        return arr.mapNotNull { runCatching { it.jsonObject.fromJson() }.getOrNull() }
    }

    private fun OutboxItem.toJson(): JsonObject =
        JsonObject(
            buildMap<String, JsonElement> {
                put("localId", JsonPrimitive(localId))
                put("sessionId", JsonPrimitive(sessionId))
                put("text", JsonPrimitive(text))
                // Null optional fields are left out instead of written as JSON null, and fromJson
                // reads a missing key back as null.
                displayText?.let { put("displayText", JsonPrimitive(it)) }
                put("extraMeta", JsonObject(extraMeta))
                // Enums are stored by constant name, so renaming a Delivery constant makes stored
                // items with the old name fail to decode and be dropped.
                put("delivery", JsonPrimitive(delivery.name))
                put("createdAt", JsonPrimitive(createdAt))
                put("state", JsonPrimitive(state.name))
                put("attempts", JsonPrimitive(attempts))
                put("nextAttemptAt", JsonPrimitive(nextAttemptAt))
                error?.let { put("error", JsonPrimitive(it)) }
                deliverAt?.let { put("deliverAt", JsonPrimitive(it)) }
                sealed?.let { put("sealed", it) }
                // A false value is left out, and fromJson treats a missing key as false because it
                // only accepts the content "true".
                if (afterUsageReset) put("afterUsageReset", JsonPrimitive(true))
                preparation?.let { put("preparation", it) }
                preparationStatus?.let { put("preparationStatus", JsonPrimitive(it)) }
                // An empty list is left out, and fromJson turns a missing key back into an empty
                // list.
                if (ownedFiles.isNotEmpty()) {
                    put("ownedFiles", JsonArray(ownedFiles.map { JsonPrimitive(it) }))
                }
            }
        )

    /**
     * Only localId, sessionId, text and delivery are required, and a missing one of these throws.
     * Every other key is optional, with counters and timestamps defaulting to 0.
     */
    private fun JsonObject.fromJson(): OutboxItem =
        OutboxItem(
            localId = getValue("localId").jsonPrimitive.content,
            sessionId = getValue("sessionId").jsonPrimitive.content,
            text = getValue("text").jsonPrimitive.content,
            displayText = this["displayText"]?.jsonPrimitive?.contentOrNull,
            extraMeta = (this["extraMeta"] as? JsonObject) ?: emptyMap(),
            delivery = Delivery.valueOf(getValue("delivery").jsonPrimitive.content),
            createdAt = this["createdAt"]?.jsonPrimitive?.longOrNull ?: 0L,
            state = runCatching {
                // Unlike delivery, a missing or unknown state name keeps the item and resets it to
                // Waiting.
                OutboxItem.State.valueOf(getValue("state").jsonPrimitive.content)
            }.getOrDefault(OutboxItem.State.Waiting),
            attempts = this["attempts"]?.jsonPrimitive?.intOrNull ?: 0,
            nextAttemptAt = this["nextAttemptAt"]?.jsonPrimitive?.longOrNull ?: 0L,
            error = this["error"]?.jsonPrimitive?.contentOrNull,
            deliverAt = this["deliverAt"]?.jsonPrimitive?.longOrNull,
            sealed = this["sealed"] as? JsonObject,
            afterUsageReset = this["afterUsageReset"]?.jsonPrimitive?.contentOrNull == "true",
            preparation = this["preparation"] as? JsonObject,
            preparationStatus = this["preparationStatus"]?.jsonPrimitive?.contentOrNull,
            ownedFiles = (this["ownedFiles"] as? JsonArray)
                ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                ?: emptyList(),
        )
}
