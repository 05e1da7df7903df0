package com.zenmerex.app.core.tasks

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** A loosely-typed JSON object field → a string, or null when that key isn't a JSON string. */
internal fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

/** A loosely-typed JSON object field → a long (tolerating whole-number floats), or null. */
internal fun JsonObject.l(k: String): Long? {
    val p = this[k] as? JsonPrimitive ?: return null
    // A plain integer comes straight from longOrNull. Text like "3.0" falls back to a double, and
    // toLong truncates it, so 3.7 gives 3. JSON null has no content and yields null.
    return p.longOrNull
        ?: p.contentOrNull?.toDoubleOrNull()?.toLong()
}

/** A JSON object field that is an array → its string elements. */
internal fun JsonObject.strings(k: String): List<String> =
    (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }.orEmpty()
