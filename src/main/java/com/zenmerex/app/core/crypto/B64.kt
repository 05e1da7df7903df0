/*
 * Provides Base64 helpers in the standard and URL-safe alphabets. It also unwraps the
 * serialized-value wrapper that every decryptor in this package applies to its plaintext.
 */
package com.zenmerex.app.core.crypto

import java.util.Base64
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

object B64 {
    fun enc(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    /**
     * Surrounding whitespace is trimmed first. Malformed input throws IllegalArgumentException,
     * which callers catch with runCatching.
     */
    fun dec(s: String): ByteArray = Base64.getDecoder().decode(s.trim())
    fun encUrl(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    /**
     * The encoder omits padding, and the decoder strips any trailing '=', so padded and unpadded
     * input both decode.
     */
    fun decUrl(s: String): ByteArray = Base64.getUrlDecoder().decode(s.trim().trimEnd('='))
}

// Обёртка сериализованного значения:
//   "undefined"                     -> null
//   {marker, type:"undefined"}      -> JsonNull
//   {marker, type:..., value}       -> value
//   любой другой JSON               -> как есть

private const val SERIALIZED_SENTINEL = "__happierSerializedJsonValueV1"

/** JSON.parse + распаковка обёртки сериализованного значения. null при сломанном JSON. */
fun parseSerializedJson(text: String): JsonElement? {
    if (text == "undefined") return null
    // Unparseable text returns null, just like "undefined".
    val el = runCatching { HJson.parseToJsonElement(text) }.getOrNull() ?: return null
    if (el !is JsonObject) return el
    // Only objects whose marker key reads as true are unwrapped. All other objects are returned
    // unchanged.
    val isSentinel = el[SERIALIZED_SENTINEL]?.jsonPrimitive?.booleanOrNull == true
    if (!isSentinel) return el
    val type = el["type"]?.jsonPrimitive?.content
    if (type == "undefined") return JsonNull
    // For example, a wrapper of type "number" with value 5 yields 5. A wrapper with no value
    // yields JsonNull.
    return el["value"] ?: JsonNull
}
