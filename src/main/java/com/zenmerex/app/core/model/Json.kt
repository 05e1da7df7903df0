/*
 * Nullable extension accessors let callers walk an untyped JSON tree by chaining key lookups and
 * typed reads, each giving null instead of throwing when a node is missing or of another kind.
 * Builders go the other way, turning loose Kotlin values into JsonElements. extractText searches
 * nested values recursively for readable text.
 */
package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

val JsonElement?.obj: JsonObject? get() = this as? JsonObject
val JsonElement?.arr: JsonArray? get() = this as? JsonArray
/**
 * Only string primitives pass, so a number, a boolean or JsonNull gives null.
 */
val JsonElement?.str: String? get() = (this as? JsonPrimitive)?.takeIf { it.isString }?.content
/** Like [str] but also stringifies numbers/booleans. */
val JsonElement?.strAny: String? get() = (this as? JsonPrimitive)?.let { if (it is JsonNull) null else it.contentOrNull }
/**
 * A fractional number is truncated toward zero, so 3.9 gives 3.
 */
val JsonElement?.long: Long? get() = (this as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() }
val JsonElement?.bool: Boolean? get() = (this as? JsonPrimitive)?.booleanOrNull
operator fun JsonElement?.get(key: String): JsonElement? = (this as? JsonObject)?.get(key)

/**
 * The receiver is left unchanged, and a null value removes the key rather than storing JsonNull.
 */
fun JsonObject.with(key: String, value: JsonElement?): JsonObject = JsonObject(
    this.toMutableMap().apply { if (value == null) remove(key) else put(key, value) }
)

/** Build a JsonObject from loosely-typed values (String/Number/Boolean/Map/List/JsonElement/null). */
fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.associate { (k, v) -> k to v.toJsonElement() })

/**
 * Map keys are converted with toString, so two keys with the same string form keep only the last
 * value.
 */
fun Any?.toJsonElement(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Map<*, *> -> JsonObject(this.entries.associate { (k, v) -> k.toString() to v.toJsonElement() })
    is List<*> -> JsonArray(this.map { it.toJsonElement() })
    else -> JsonPrimitive(this.toString())
}

/**
 * Heuristically pull readable text out of structured values: primitives as-is, arrays joined
 * by newlines, objects via the first preferred text-ish field that yields non-blank text.
 * Gives up below a nesting depth of 6.
 */
fun extractText(value: JsonElement?, depth: Int = 0): String? {
    // The depth check stops runaway recursion, so content nested deeper than six levels below the
    // starting call is ignored.
    if (value == null || value is JsonNull || depth > 6) return null
    when (value) {
        is JsonPrimitive -> return value.contentOrNull
        is JsonArray -> {
            val parts = value.mapNotNull { extractText(it, depth + 1) }.filter { it.isNotBlank() }
            // For example, ["a", "", {"text": "b"}] gives "a\nb" because the blank part is
            // dropped.
            return if (parts.isEmpty()) null else parts.joinToString("\n")
        }
        is JsonObject -> {
            val preferred = listOf(
                "aggregatedOutput", "formattedOutput", "stdout", "output", "content", "text",
                "result", "message", "value", "error", "stderr",
            )
            // The first key in list order that yields non-blank text wins, so stdout "" with
            // output "x" gives "x".
            for (k in preferred) {
                val v = value[k]
                if (v == null || v is JsonNull) continue
                extractText(v, depth + 1)?.takeIf { it.isNotBlank() }?.let { return it }
            }
            return null
        }
    }
}
